package app.crawler;

/**
 * HTTP names used by the rules service.
 */
public final class HttpConstants {

    private HttpConstants() {
    }

    /** The request methods. */
    public enum HttpMethod {
        /**
         * Only GET. The queue's app.crawler.HttpMethod shares this simple name.
         */
        GET
    }
}
