package app.crawler;

import com.evsaro.plugin.bo.HttpCookieBo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request profile as the crawl uses it: user agent, method, charset, timeout, headers, post data and the
 * cookies of a login. {@link HttpRequestTableServiceImpl#loadRequest} builds it from a {@code Crawler_HttpRequestTable}.
 */
public class CrawlSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String userAgent;

    private String method;

    private String charset;

    private Integer timeout;

    /**
     * Null until something sets it; CrawlerProvider creates the map when it adds a Cookie header.
     */
    private Map<String, String> headers;

    private String uuid;

    /**
     * Kept as the raw "&"-joined string; getParams and getPostData split it.
     */
    private String postData;

    private String cookie;

    private String origin;

    private String referer;

    private List<HttpCookieBo> cookies;

    /** The site's rules, for a fetch of one of its pages. */
    private List<CrawlRule> rules;

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** The post data as "name=value" parameters: {@link #getParams()}. */
    public List<String> getPostData() {
        // Returns the split list, not the string given to setPostData.
        return getParams();
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getCookie() {
        return cookie;
    }

    public String getOrigin() {
        return origin;
    }

    public String getReferer() {
        return referer;
    }

    public List<HttpCookieBo> getCookies() {
        return cookies;
    }

    public void setCookies(List<HttpCookieBo> cookies) {
        this.cookies = cookies;
    }

    /** The post data as "name=value" parameters. */
    public List<String> getParams() {
        // Null, never an empty list, when there is no post data. The text is split on "&" without
        // decoding, so "a=1&b=2" gives ["a=1", "b=2"]. The list is fixed-size.
        return postData == null || postData.isEmpty() ? null : Arrays.asList(postData.split("&"));
    }

    /** The tag of the fetches made with this profile: its name. */
    public String getTag() {
        // The tag is the profile's name, so it is null when the name was never set.
        return name;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setRules(List<CrawlRule> rules) {
        this.rules = rules;
    }
}
