package app.crawler;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

/**
 * The result of fetching a page: status, headers, body and its encoding, cookies, and the URL it came from.
 */
public class FetchCallback {

    private String tag;

    /**
     * 0 until set; DeployExecutor counts only 200 to 299 as success.
     */
    private int status;

    /**
     * One value per header name, so a header sent more than once keeps a single value.
     */
    private Map<String, String> headers;

    private String body;

    /**
     * The charset of the body text.
     */
    private String encoding;

    private List<HttpCookie> cookies;

    /** The URL the content came from, after redirects. */
    private String finalUrl;

    /** Where the server redirected the request, when it did. */
    private String redirectUrl;

    /**
     * Text of the failure, when the fetch failed.
     */
    private String error;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public List<HttpCookie> getCookies() {
        return cookies;
    }

    public void setCookies(List<HttpCookie> cookies) {
        this.cookies = cookies;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
