package app.crawler;

import java.util.List;

/**
 * The crawl side's queue: a crawl request or a site crawl becomes a message on the {@link MessageQueue}, which
 * hands it to the handler that the crawl side registers for {@link ActionType#CRAWL_URL} or
 * {@link ActionType#CRAWL_SITE}.
 */
public class CrawlQueue {

    private final AppContext context;

    private final String queueName;

    public CrawlQueue(AppContext context, String queueName) {
        this.context = context;
        this.queueName = queueName;
    }

    public void enqueue(CrawlRequest request, String queueName) {
        // The url field carries a queue name, not a page URL, and overwrites what the request
        // held. A null or empty argument falls back to this queue's name.
        request.setUrl(queueName == null || queueName.isEmpty() ? this.queueName : queueName);
        context.getMessageQueue().submit(request);
    }

    public void submitCrawl(Long siteId, String taskName, Long delay) {
        // The site crawl message carries the queue name in its URL field the same way.
        RequestParams message = RequestParams.builder().setKey(ActionType.CRAWL_SITE).setUrl(queueName).build();
        message.putParam("siteId", String.valueOf(siteId));
        // With no delay, the message has no "delay" parameter at all.
        if (delay != null) {
            message.putParam("delay", String.valueOf(delay));
        }
        context.getMessageQueue().submit(message);
    }

    /** Nothing here reads what a crawl-data message pushes (when, which URL, for which log), so it is not kept. */
    public void push(String key, Object[] content) {
    }

    /**
     * Queues the site crawl again, one retry further ({@link SiteCrawler#retryCrawl}): a {@link CrawlParams} named
     * {@link ActionType#CRAWL_SITE} that no spider has taken yet (state -1).
     */
    public void enqueueRetry(Long siteId, Long taskId, String crawlName, String urls, boolean follow, String siteKey,
            String urlDigest, Integer priority, String message, Long previousId, Integer pageSize, Integer pageNo,
            Integer retryCount, String spiderName, String crawlKey, int step, String sessionKey, List<String> urlList,
            boolean retryable, String apiType, int baseDelay, int fetchTimes, String requestUrl, String apiKey) {
        // retryCount is passed as given; nothing here adds one to it.
        CrawlParams task = new CrawlParams(null, taskId, ActionType.CRAWL_SITE.name(), null, follow, null, null, null,
                null, null, null, 0, urls, siteId, retryCount, null, null, false, null, null, -1, null, null);
        task.setCrawlName(crawlName);
        task.setSiteKey(siteKey);
        task.setUrlDigest(urlDigest);
        task.setPriority(priority);
        task.setMessage(message);
        task.setPreviousId(previousId);
        task.setPageSize(pageSize);
        task.setPageNo(pageNo);
        task.setSpiderName(spiderName);
        task.setCrawlKey(crawlKey);
        task.setStep(step);
        task.setSessionKey(sessionKey);
        task.setUrlList(urlList);
        task.setRetryable(retryable);
        task.setApiType(apiType);
        task.setBaseDelay(baseDelay);
        task.setFetchTimes(fetchTimes);
        task.setRequestUrl(requestUrl);
        task.setApiKey(apiKey);
        // The site is recorded as running before the message is submitted.
        context.getCrawlDataLogDao().addRunningTask(siteId);
        context.getMessageQueue().submit(task);
    }
}
