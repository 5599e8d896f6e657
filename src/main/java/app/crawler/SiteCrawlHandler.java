package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;
import java.util.Map;

/**
 * The crawl side's handler of {@link ActionType#CRAWL_SITE}. A site crawl that its schedule submitted
 * ({@link CrawlQueue#submitCrawl}) gets a crawl log and takes the spider step ({@link SiteCrawler#fetchPage}), as
 * does a crawl queued again for a retry. The spider ({@link CrawlService#saveCrawl}) queues the crawl back with
 * state 0: then the site's start URL is crawled ({@link UrlCrawlHandler}), and a failed fetch is retried
 * ({@link SiteCrawler#retryCrawl}). A crawl that waits for its spider step, from its new crawl log or its retry
 * ({@link CrawlQueue#enqueueRetry}), counts as a running task of its site, so that the log check leaves its log open.
 */
public class SiteCrawlHandler extends AbstractTask {

    private final AppContext context;

    public SiteCrawlHandler(AppContext context) {
        this.context = context;
    }

    @Override
    public void execute(CrawlerInfo info) {
        // A message from the queue is a crawl just submitted and gets a new crawl log. A
        // CrawlParams is a crawl queued back or queued for a retry.
        CrawlParams task = info instanceof RequestParams ? newTask(((RequestParams) info).getParamMap())
                : (CrawlParams) info;
        // The spider step. The running mark is removed in finally, even when fetchPage throws, so
        // the log check can close the log afterwards.
        if (task.getState() != 0) {
            try {
                context.getSiteCrawlService().fetchPage(task, task.getMessage());
            } finally {
                context.getCrawlDataLogDao().removeRunningTask(task.getSiteId());
            }
            return;
        }
        Crawler_SiteTable site = context.getSiteDao().findById(task.getSiteId());
        SiteUrlDao urls = context.getSiteUrlStore();
        // State 0: crawl the site's start URL.
        Crawler_CrawlUrlTable start = urls.findByUrl(site.getId(), task.getUrl());
        if (start == null) {
            // An unknown start URL is stored first, with the crawl's task id as its log id.
            urls.addUrl(task.getUrl(), site.getId(), task.getTaskId(), null, null);
            // A realtime site stops after storing the URL. Its running mark is removed here, since
            // no URL crawl follows in this call.
            if (UrlCrawlHandler.isRealtime(site)) {
                context.getCrawlDataLogDao().removeRunningTask(site.getId());
                return;
            }
            // Read again to get the stored row that UrlCrawlHandler needs.
            start = urls.findByUrl(site.getId(), task.getUrl());
        }
        try {
            new UrlCrawlHandler(context).execute(UrlCrawlHandler.request(site, start, task.getTaskId()));
        } catch (CrawlException e) {
            context.getSiteCrawlService().retryCrawl(task, site.getId(), task.getMessage(),
                    CrawlStatusCode.FETCH_FAILED, false);
        }
    }

    /** The crawl of the site in the message, with a new crawl log; the site's open crawl log is the previous one. */
    private CrawlParams newTask(Map<String, String> params) {
        // A missing or non-numeric siteId throws NumberFormatException.
        Long siteId = Long.valueOf(params.get("siteId"));
        // Marked as running before any lookup, so the log check leaves the site's log open from
        // this point on.
        context.getCrawlDataLogDao().addRunningTask(siteId);
        Crawler_SiteTable site = context.getSiteDao().findById(siteId);
        Long previousId = null;
        Long logId = null;
        // For an unknown site no log is looked up or added, and the crawl carries a null log id
        // and url.
        if (site != null) {
            // The newest unfinished CRAWL log, at most one row. It is read before the new log is
            // added, so it is never the new log itself.
            List<Long> open = context.getDao().findByQueryRange("select id from "
                    + Crawler_CrawlDataLogTable.class.getName() + " where siteId==" + siteId
                    + " && taskName=='CRAWL' && isFinished==false order by createDate desc", 0, 1);
            previousId = open == null || open.isEmpty() ? null : open.get(0);
            logId = context.getCrawlDataLogDao().addTask(siteId, "CRAWL", site.getQueueName(), false);
        }
        CrawlParams task = new CrawlParams(null, logId, ActionType.CRAWL_SITE.name(), null, false, null, null, null,
                null, null, null, 0, site == null ? null : site.getUrl(), siteId, 0, null, null, false, null, null, -1,
                null, null);
        task.setPreviousId(previousId);
        if (params.get("delay") != null) {
            // A non-numeric delay throws NumberFormatException.
            task.setBaseDelay(Integer.parseInt(params.get("delay")));
        }
        return task;
    }

    @Override
    protected MessageQueue getMessageBus() {
        return context.getMessageQueue();
    }
}
