package app.crawler;

/**
 * The crawl side's queue: a crawl request or a site crawl becomes a message on the {@link MessageQueue}, which
 * hands it to the handler that the crawl side registers for {@link ActionType#CRAWL_URL} or
 * {@link ActionType#CRAWL_SITE}.
 */
public class CrawlQueue {

    private final AppContext context;

    private final String queueName;

    /** The URLs that crawl-data messages have put on the crawl queue, by URL id: when, which, for which log. */
    private final MemoryCache<String, Object[]> pushed = new MemoryCache<String, Object[]>();

    public CrawlQueue(AppContext context, String queueName) {
        this.context = context;
        this.queueName = queueName;
    }

    public void enqueue(CrawlRequest request, String queueName) {
        request.setUrl(queueName == null || queueName.isEmpty() ? this.queueName : queueName);
        context.getMessageQueue().submit(request);
    }

    public void submitCrawl(Long siteId, String taskName, Long delay) {
        RequestParams message = RequestParams.builder().setKey(ActionType.CRAWL_SITE).setUrl(queueName).build();
        message.putParam("siteId", String.valueOf(siteId));
        if (taskName != null) {
            message.putParam("taskName", taskName);
        }
        if (delay != null) {
            message.putParam("delay", String.valueOf(delay));
        }
        context.getMessageQueue().submit(message);
    }

    public void push(String key, Object[] content) {
        pushed.put(key, content);
    }
}
