package app.crawler;

import java.util.List;

/**
 * Keeps the crawls handed to the crawl API until they run: each is queued on the {@link MessageQueue}, whose
 * stored queues hold it.
 */
public class CrawlStore {

    private final AppContext context;

    public CrawlStore(AppContext context) {
        this.context = context;
    }

    /** Queues the crawl. unused is a slot the caller passes as null. */
    public void saveCrawlRecord(Long recordId, Long taskId, String name, String rules, boolean follow, String ruleKey,
            String charset, Integer maxPages, Object unused, Long parentId, Integer depth, Integer limit, int timeout,
            String url, Long siteId, int retry, String extra, List<String> ruleList, boolean async, String description,
            Long userId, int state, Long groupId, String owner) {
        // The arguments follow CrawlParams' positional order. The unused slot is dropped, so
        // maxPages goes straight before parentId.
        context.getMessageQueue().submit(new CrawlParams(recordId, taskId, name, rules, follow, ruleKey, charset,
                maxPages, parentId, depth, limit, timeout, url, siteId, retry, extra, ruleList, async, description,
                userId, state, groupId, owner));
    }
}
