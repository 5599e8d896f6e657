package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

import java.util.Date;

/**
 * The program's caches in memory: the shared key-value cache and the caches of the crawl logs.
 */
public class CacheManager {

    private final AppContext context;

    private final ValueStore cache = new ValueStore();

    private final MemoryCache<String, Date> finishDates = new MemoryCache<String, Date>();

    private final MemoryCache<Long, Crawler_CrawlDataLogTable> logs = new MemoryCache<Long, Crawler_CrawlDataLogTable>();

    private RequestCounter runningCounter;

    private CdcsKeyValueStore childIndex;

    public CacheManager(AppContext context) {
        this.context = context;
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

    /** Drops the value cached under the id. */
    public void evict(Long id) {
        cache.remove(String.valueOf(id));
    }
}
