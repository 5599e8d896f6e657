package com.evsaro.plugin.bo;

import java.util.List;
import java.util.Map;

/**
 * What a URL-fetch plugin gets: its settings, the request headers, the URL, the proxy, the login cookies, the cookie
 * header and the page parameters.
 */
public class UrlFetchPluginBo {

    private final Map<String, String> configProperties;
    private final Map<String, String> headers;
    private final String url;
    private final String proxyUrl;
    /**
     * The element type is left open, and the list is handed on as given.
     */
    private final List<?> loginCookies;
    /**
     * A cookie header string, kept apart from loginCookies.
     */
    private final String cookies;
    private final String pageParams;

    /**
     * No argument is checked or copied, so any may be null. The maps and the list stay shared with
     * the caller.
     */
    public UrlFetchPluginBo(Map<String, String> configProperties, Map<String, String> headers, String url,
            String proxyUrl, List<?> loginCookies, String cookies, String pageParams) {
        this.configProperties = configProperties;
        this.headers = headers;
        this.url = url;
        this.proxyUrl = proxyUrl;
        this.loginCookies = loginCookies;
        this.cookies = cookies;
        this.pageParams = pageParams;
    }

    public Map<String, String> getConfigProperties() {
        return configProperties;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getUrl() {
        return url;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public List<?> getLoginCookies() {
        return loginCookies;
    }

    public String getCookies() {
        return cookies;
    }

    public String getPageParams() {
        return pageParams;
    }
}
