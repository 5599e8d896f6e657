/*
 * Schedules and runs crawls of a site. startCrawl queues a crawl only for sites with auto crawling
 * on. fetchPage sets up the task on step 0 with the request URL, the URL digest and the session
 * key, may sleep for a random delay, then runs the crawl API selected by the task's apiType and
 * logs the start, success or failure. On failure it calls retryCrawl, which either re-enqueues the
 * task with its retry count raised by one or, once the configured limit is reached, marks the
 * crawl failed.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

public final class SiteCrawler implements SiteCrawlService {
    /**
     * Serves as the schedule host for the queues and as the source of every DAO and service used
     * here.
     */
    private AppContext context;
    
    public SiteCrawler(AppContext context) {
        this.context = context;
    }
    
	@Override
	public void startCrawl(Crawler_SiteTable site, Long delay) {
        // A site with auto crawling off is only logged and is never queued.
        if (!site.isAuto()) {
            AppLogger.info(Messages.getMessage("site.auto.crawl.closed", site.getName()));
            return;
        }
        
        AppLogger.info(Messages.getMessage("cron.crawl.site.start", site.getName()));
        ScheduleHost host = context;
        CrawlQueue queue = host.getCrawlQueue();
        queue.submitCrawl(site.getId(), null, delay);
    }

    @Override
    public String fetchPage(CrawlParams task, String message) {
        Long siteId = task.getSiteId();
        // Only the first step resolves the site and fills in request URL, digest and session key;
        // later steps reuse the values already stored on the task.
        if (task.getStep() == 0) {
            String host = context.getHost();
            String apiMapping = context.getServerUrl();
            String apiContext = "/_ah/remote/";
            String apiPath = apiMapping + apiContext + "API111";
            // The request URL is the server URL plus "/_ah/remote/" plus a fixed name, combined
            // with the host by UrlBuilder.
            task.setRequestUrl(UrlBuilder.build(host, apiPath));
            
            SiteRepository siteDao = context.getSiteDao();
            Crawler_SiteTable site = siteDao.findById(siteId);
            // A missing site or an empty task URL throws before validation, so none of the task
            // fields below are set.
            if (site == null) {
                throw new EntityNotFoundException(Messages.getMessage("site.not.found.id", siteId));
            } else if (task.getUrl() == null || "".equals(task.getUrl())) {
                throw new EntityNotFoundException(Messages.getMessage("crawldata.site.notfound.urls", site.getName()));
            } else {                
                SiteValidator siteValidator = context.getSiteValidator();
                // The check runs before the digest and session key are stored, so a failing check
                // leaves them unset.
                siteValidator.check(site, null);
                task.setUrlDigest(site.getCacheMd5Digest());
                
                SessionKeyService sessionKeyBuilder = context.getSessionKeyBuilder();
                task.setSessionKey(sessionKeyBuilder.buildSessionKey(site.getId(), site.getSessionMode()));
            }
        }
        
        // The delay applies only without a session key and with a positive baseDelay. nextInt(n)
        // returns 0 to n-1, so a baseDelay of 2 gives nextInt(118)+2, a wait of 2 to 119 seconds.
        if (task.getSessionKey() == null && task.getBaseDelay() > 0) {            
            int delayValue = RandomUtils.nextInt(task.getBaseDelay() * 59) + task.getBaseDelay();
            CrawlDataLogger crawlDataLogger = context.getLogService();
            crawlDataLogger.record(task.getSiteId(), LogType.LOGS.name(), task.getUrl(), 
                    CrawlStage.DATA_CRAWL, LogLevel.INFO, "Delay:" + delayValue + "s");
            
            try {
                Thread.sleep(delayValue * 1000L);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the crawl continues without the full delay.
                AppLogger.error("Thread sleep exception.", e);
            }
        }
        
        CrawlApiFactory factory = context.getCrawlApiFactory();
        CrawlApi spider = factory.createApi(task.getApiType());
        // The API's mode serves as its name in every log line and failure report below.
        String name = spider.getMode();
        
        boolean isRetry = false;
        try {
            CrawlDataLogger crawlDataLogger = context.getLogService();
            crawlDataLogger.record(siteId, LogType.LOGS.name(), task.getUrl(), 
                    CrawlStage.DATA_CRAWL, LogLevel.INFO, name);
            
            spider.saveCrawl(task);

            // The previous log entry is finished only for tasks without a session key.
            if (task.getSessionKey() == null) {
                PreviousService previousService = context.getCleanupService();
                previousService.finishLog(task.getPreviousId());
            }
            
            crawlDataLogger.record(siteId, LogType.LOGS.name(), task.getUrl(), 
                    CrawlStage.DATA_CRAWL, LogLevel.SUCCESS, name);
            return "success";
        } catch (Exception e) {
            String desc = "Spider '" + name + "' fetch exception, " + e.getMessage();
            CrawlApiFactory reporter = context.getCrawlApiFactory();
            reporter.reportFailure(spider, desc);

            CrawlDataLogger crawlDataLogger = context.getLogService();
            crawlDataLogger.record(siteId, LogType.LOGS.name(), task.getUrl(), 
                    CrawlStage.DATA_CRAWL, LogLevel.FAILURE, desc);
            
            isRetry = retryCrawl(task, siteId, message, 
                    CrawlStatusCode.INITIAL_RETRY, true);
            
            AppLogger.error("Spider '" + name + "' fetch exception, isRetry=" + isRetry, e);
            return "failure";
        }
    }

    @Override
    public boolean retryCrawl(CrawlParams crawlParams, Long siteId, String message, Integer status, boolean isRetry) {
        // Every field of the task is copied so that a retry re-enqueues the same crawl with only
        // the retry count changed.
        String spiderName = crawlParams.getSpiderName();
        String crawlKey = crawlParams.getCrawlKey();
        Long taskId = crawlParams.getTaskId();
        String tag = crawlParams.getCrawlName();
        String urls = crawlParams.getUrl();
        String urlDigest = crawlParams.getUrlDigest();
        Long previousId = crawlParams.getPreviousId();
        Integer priority = crawlParams.getPriority();
        Integer pageSize = crawlParams.getPageSize();
        Integer pageNo = crawlParams.getPageNo();
        Integer retryCount = crawlParams.getRetry();
        int step = crawlParams.getStep();
        String sessionKey = crawlParams.getSessionKey();
        List<String> urlList = crawlParams.getUrlList();
        boolean retryable = crawlParams.isRetryable();
        String apiType = crawlParams.getApiType();
        
        Integer currentRetryCount = retryCount;
        Integer nextRetryCount = currentRetryCount + 1;
        boolean hasRetry = false;
        // With a configured limit of 3, a task at retry 1 is re-enqueued as retry 2, and a task at
        // retry 2 (next 3) is marked failed instead.
        if (nextRetryCount.intValue() < context.getRetryCount()) {
            ScheduleHost host = context;
            CrawlQueue queue = host.getRetryQueue();            
            queue.enqueueRetry(siteId, taskId, tag, urls, true, 
                    crawlParams.getSiteKey(), urlDigest, priority, message, previousId, pageSize, pageNo, 
                    nextRetryCount, spiderName, crawlKey, step, 
                    sessionKey, urlList, retryable, apiType, 
                    crawlParams.getBaseDelay(), 0, crawlParams.getRequestUrl(), crawlParams.getApiKey());
            hasRetry = true;
        } else {
            FailedCrawlRecorder recorder = context.getFailedCrawlRecorder();
            recorder.markFailed(previousId, taskId, tag, urls, priority, siteId);
            
            // The stored retry record is deleted by task and status only when the caller passes
            // isRetry as true.
            if (isRetry) {
                RetryRecordService retryService = context.getRetryRecordService();
                retryService.deleteRetry(taskId, status);
            }
        }
        
        // True only when the task was put back on the retry queue.
        return hasRetry;
    }
}
