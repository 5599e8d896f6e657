package app.crawler;

/**
 * Keeps the shared cache in step with the file store: a file that was written again is dropped from the cache, so
 * that its next reader loads it from the store.
 */
public class IndexService {

    private final AppContext context;

    public IndexService(AppContext context) {
        this.context = context;
    }

    public void reindex(String fileName) {
        // Only the cache entry keyed by the file name is removed. The stored file is left as it
        // is.
        context.getCacheManager().getCache().remove(fileName);
    }
}
