package app.crawler;

/**
 * How a task of an App Engine queue is delivered.
 */
public enum HttpMethod {
    /**
     * This shares its simple name with HttpConstants.HttpMethod, so the import decides which one
     * is meant.
     */
    GET, POST, PULL
}
