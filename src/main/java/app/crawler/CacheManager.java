package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Date;

/**
 * The program's caches in memory: the shared key-value cache and the caches of the crawl logs.
 */
public class CacheManager {

    private final AppContext context;

    private final ValueStore cache = new ValueStore();

    private final MemoryCache<String, Date> finishDates = new MemoryCache<String, Date>();

    private final MemoryCache<Long, Crawler_CrawlDataLogTable> logs = new MemoryCache<Long, Crawler_CrawlDataLogTable>();

    private final MemoryCache<String, FetchCallback> callbackCache = new MemoryCache<String, FetchCallback>();

    private final MemoryCache<String, CrawlConfig> crawlDataCache = new MemoryCache<String, CrawlConfig>();

    private final MemoryCache<String, WebhookCacheEntry> webhookCache = new MemoryCache<String, WebhookCacheEntry>();

    private RequestCounter runningCounter;

    private CdcsKeyValueStore childIndex;

    private final CacheView cacheView;

    public CacheManager(AppContext context) {
        this.context = context;
        this.cacheView = new CacheView(context);
    }

    public ValueStore getCache() {
        return cache;
    }

    /** Running crawl tasks per site. */
    public synchronized RequestCounter getRunningCounter() {
        if (runningCounter == null) {
            runningCounter = new RequestCounter(context);
        }
        return runningCounter;
    }

    /** Child logs per parent log. */
    public synchronized CdcsKeyValueStore getChildIndex() {
        if (childIndex == null) {
            childIndex = new CdcsKeyValueStore(context);
        }
        return childIndex;
    }

    /** Finish dates of crawl logs by log id. */
    public MemoryCache<String, Date> getFinishDates() {
        return finishDates;
    }

    public MemoryCache<Long, Crawler_CrawlDataLogTable> getLogs() {
        return logs;
    }

    /** The sites by id. */
    public CacheView getCacheView() {
        return cacheView;
    }

    /** Drops the value cached under the id. */
    public void evict(Long id) {
        cache.remove(String.valueOf(id));
    }

    /** Drops the site's crawl forms, so that the next crawl builds them from the site and its rules as they are. */
    public void evictSite(Long siteId) {
        context.getSiteDao().update(context.getDao().findById(Crawler_SiteTable.class, siteId));
    }

    /** Fetched pages by the cache key the crawl gives them. */
    public MemoryCache<String, FetchCallback> getCallbackCache() {
        return callbackCache;
    }

    /** The spider side's crawl forms by digest. */
    public MemoryCache<String, CrawlConfig> getCrawlDataCache() {
        return crawlDataCache;
    }

    /** Webhook configurations by webhook id. */
    public MemoryCache<String, WebhookCacheEntry> webhookCache() {
        return webhookCache;
    }
}
