package app.crawler;

/**
 * The spider side's cache of crawl forms by digest: {@link CrawlInfoCacheService}.
 */
public interface CrawlCache {

    /**
     * Drops the form cached under the digest.
     */
    boolean deleteCacheEntry(String hex);

    /** The form of the digest: from memory, the local store, or the form service at the URL. */
    CrawlConfig getCrawlData(String hex, String url);
}
