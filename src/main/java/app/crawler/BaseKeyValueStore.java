package app.crawler;

/**
 * A store of values by id in its own domain of the shared cache ({@link CacheManager#getCache()}).
 */
public abstract class BaseKeyValueStore {

    private final CacheManager cacheManager;

    protected BaseKeyValueStore(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public abstract String getDomainName();

    protected String buildKey(Long id) {
        // The domain prefix keeps ids of different stores apart in the shared cache, e.g. domain
        // "d" and id 42 give "d>42".
        return getDomainName() + ">" + id;
    }

    protected ValueStore getStore() {
        return cacheManager.getCache();
    }
}
