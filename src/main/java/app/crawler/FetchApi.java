package app.crawler;

import java.io.IOException;

/**
 * Fetches a page as a crawl form says: {@link CrawlFetcher}.
 */
public interface FetchApi {

    /**
     * The page at the URL, from the fetch cache under cacheKey when cached is set and it holds one. queueName is
     * the caller's and is not used by the fetch.
     */
    FetchCallback fetchPage(CrawlConfig config, String url, boolean cached, String cacheKey, String queueName)
            throws IOException;
}
