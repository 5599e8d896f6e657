package app.crawler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where a crawl's result goes: the callback URL with its extra query, and the parameters that go with the result.
 */
public class CrawlCallbackParams {

    private String callbackUrl;

    private String callbackExtra;

    /**
     * Insertion-ordered, so parameters go out in the order they were put. A repeated key keeps its
     * first place with the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setCallbackExtra(String callbackExtra) {
        this.callbackExtra = callbackExtra;
    }

    public void putParam(String key, String value) {
        headers.put(key, value);
    }

    /** The parameters that go with the result. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The callback URL with the extra query appended, or null when there is no callback URL. */
    public String buildUrl() {
        // A null or empty extra leaves the URL unchanged.
        if (callbackUrl == null || callbackExtra == null || callbackExtra.isEmpty()) {
            return callbackUrl;
        }
        // Joined with '&' when the URL already has a query, e.g. "/cb?x=1" with "a=1" gives
        // "/cb?x=1&a=1".
        return callbackUrl + (callbackUrl.indexOf('?') < 0 ? "?" : "&") + callbackExtra;
    }

    public String getUrl() {
        return buildUrl();
    }
}
