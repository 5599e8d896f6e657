package app.crawler;

/**
 * A crawl that cannot go on (its page could not be fetched).
 */
public class CrawlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps the cause unchecked, so callers need not declare it.
     */
    public CrawlException(Throwable cause) {
        super(cause);
    }
}
