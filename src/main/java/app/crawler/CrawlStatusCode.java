package app.crawler;

/**
 * The status codes of a crawl that go to the callback and the crawl log.
 */
public final class CrawlStatusCode {

    /**
     * These are Integer objects, so compare them with equals(). == compares references and only
     * works here because small values are cached.
     */
    public static final Integer SUCCESS = 1;

    public static final Integer INITIAL_RETRY = 0;

    public static final Integer FETCH_FAILED = -1;

    public static final Integer NO_CONTENT = -2;

    public static final Integer NO_DATA = -3;

    private CrawlStatusCode() {
    }
}
