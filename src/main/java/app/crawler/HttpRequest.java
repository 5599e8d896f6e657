package app.crawler;

import com.evsaro.plugin.bo.HttpCookieBo;

import java.net.Proxy;
import java.util.List;
import java.util.Map;

/**
 * What {@link HttpClient} sends: URL (a relative one against the host), method, headers, form parameters or body,
 * timeouts, retries and proxy; the site whose cookies it sends and keeps, and the session cookies it adds to them.
 */
public class HttpRequest {

    private String tag;

    private String url;

    private String host;

    /**
     * With null, HttpClient picks POST when there is a body or parameters, else GET. Case does not
     * matter.
     */
    private String method;

    /**
     * These are set before the cookies, so the jar's Cookie header overrides one given here.
     */
    private Map<String, String> headers;

    /**
     * These are used only when the body is null.
     */
    private List<String> params;

    private String body;

    /**
     * Null falls back to the system config's charset. An empty string names none.
     */
    private String charset;

    /**
     * An empty referer is treated as unset.
     */
    private String referer;

    /**
     * An empty user agent is treated as unset.
     */
    private String userAgent;

    /**
     * In milliseconds. HttpURLConnection treats 0, the default, as no limit.
     */
    private int connectTimeout;

    /**
     * In milliseconds. HttpURLConnection treats 0, the default, as no limit.
     */
    private int readTimeout;

    /**
     * When false, a 3xx is returned with its Location as the redirect URL.
     */
    private boolean followRedirects = true;

    /**
     * The default 0 makes one try. Only a ConnectException is retried.
     */
    private int maxRetries;

    /**
     * Null uses the context's proxy.
     */
    private Proxy proxy;

    /**
     * Requests with a null site id share one cookie store.
     */
    private Long siteId;

    /**
     * These enter the jar on the first hop only. A null path becomes "/".
     */
    private List<HttpCookieBo> cookies;

    /** A request to be sent by the client. */
    public HttpRequest(HttpClient client) {
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The base that a relative URL is resolved against. */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /** The form parameters, each "name=value". */
    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The charset to read the response in when the response does not name a usable one. */
    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /** How many times a request whose connection fails is sent again. */
    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public List<HttpCookieBo> getCookies() {
        return cookies;
    }

    public void setCookies(List<HttpCookieBo> cookies) {
        this.cookies = cookies;
    }
}
