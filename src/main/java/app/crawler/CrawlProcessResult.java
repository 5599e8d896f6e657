package app.crawler;

/**
 * Whether the records extracted from a page can go to the callback, and why not when they cannot.
 */
public class CrawlProcessResult {

    /**
     * When true, responseData is null.
     */
    private final boolean success;

    /**
     * The message that says why the records cannot go on.
     */
    private final String responseData;

    public CrawlProcessResult(boolean success, String responseData) {
        this.success = success;
        this.responseData = responseData;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponseData() {
        return responseData;
    }
}
