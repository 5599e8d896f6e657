package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * What the queues ask about a site: the delay set for its crawl, and whether it is gone (its queued work stale).
 */
public class QueueManager {

    private final AppContext context;

    public QueueManager(AppContext context) {
        this.context = context;
    }

    public long getDelayOf(Long siteId) {
        Crawler_SiteTable site = context.getDao().findById(Crawler_SiteTable.class, siteId);
        // An unknown site, or one without a delay, gives 0.
        return site == null || site.getDelay() == null ? 0L : site.getDelay();
    }

    public boolean isExpired(Long siteId) {
        // Expired means only that the site row no longer exists.
        return context.getDao().findById(Crawler_SiteTable.class, siteId) == null;
    }
}
