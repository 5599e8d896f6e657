package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sites held in memory by id. It is filled from the store on first use and then kept in step by
 * {@link SiteRepositoryImpl}, which puts every saved site and removes every deleted one.
 */
public class CacheView {

    private final AppContext context;

    /**
     * Filled by getEntries and putSite; getAllEntries, hasEntry and getEntry read it as it is,
     * without loading.
     */
    private final Map<Long, Crawler_SiteTable> sites = new ConcurrentHashMap<Long, Crawler_SiteTable>();

    /**
     * volatile so that isReady, which takes no lock, sees the flag set by the load on any thread.
     */
    private volatile boolean ready;

    public CacheView(AppContext context) {
        this.context = context;
    }

    public boolean isReady() {
        return ready;
    }

    public Map<Long, Crawler_SiteTable> getAllEntries() {
        return sites;
    }

    /** The sites, loaded from the store first if that has not been done yet. */
    public synchronized Map<Long, Crawler_SiteTable> getEntries() {
        if (!ready) {
            List<Crawler_SiteTable> list = context.getDao().findByQuery("select from " + Crawler_SiteTable.class.getName());
            if (list != null) {
                for (Crawler_SiteTable site : list) {
                    // putIfAbsent keeps a site that putSite stored while the load ran, rather than
                    // the older stored copy.
                    sites.putIfAbsent(site.getId(), site);
                }
            }
            // A null result still marks the view ready, so the store is not queried again.
            ready = true;
        }
        return sites;
    }

    public boolean hasEntry(Long siteId) {
        return sites.containsKey(siteId);
    }

    public Crawler_SiteTable getEntry(Long siteId) {
        return sites.get(siteId);
    }

    public void putSite(Crawler_SiteTable site) {
        sites.put(site.getId(), site);
    }

    public void removeSite(Long siteId) {
        sites.remove(siteId);
    }
}
