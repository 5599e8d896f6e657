/*
 * Fetches one page for a crawl and returns the result as a FetchCallback. It returns a cached
 * result when one is requested and found. Otherwise it overlays the crawl session's settings on
 * the system-wide HTTP defaults and sends the request by one of three routes: the proxy, a
 * URL-fetch plugin, or a direct HttpRequest. After the fetch it counts it, records the final URL
 * on redirected results, and stamps the charset it used. Every collaborator is reached through the
 * AppContext passed to the constructor.
 */
package app.crawler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class CrawlFetcher implements FetchApi {
    private AppContext services;



    public CrawlFetcher(AppContext services) {
        this.services = services;
    }

    @Override
    public FetchCallback fetchPage(CrawlConfig rules, String urlString, boolean cached, String cacheKey, String queueName) throws IOException {
        // The cache is read only when the flag is set and a key is given. A hit returns at once,
        // so it skips the fetch counter and the redirect handling below.
        if (cached && cacheKey != null) {
            FetchCallback result = this.services.getCacheManager().getCallbackCache().get(cacheKey);
            if (result != null) return result;
        }
        Map<String, String> headers = this.services.getSystemConfig().getHeaders();
        List<String> params = null;
        String method = this.services.getSystemConfig().getHttpRequestMethod();
        String charset = this.services.getSystemConfig().getHttpRequestCharset();
        String referer = null;
        String userAgent = this.services.getSystemConfig().getHttpRequestUserAgent();
        String tag = null;
        CrawlSession session = rules.getSession();
        // A blank or whitespace-only session tag leaves the tag null.
        if (session != null && session.getTag() != null && !"".equals(session.getTag().trim()))
            tag = session.getTag();
        FetchCallback fetchResult = new FetchCallback();
        fetchResult.setTag(tag);
        if (session != null) {
            // Session headers replace default headers of the same name, because putAll overwrites
            // existing keys.
            if (session.getHeaders() != null) headers.putAll(session.getHeaders());
            // Empty session values keep the configured default; for example, a session method of
            // "" leaves the system method in place.
            if (session.getUserAgent() != null && !"".equals(session.getUserAgent()))
                userAgent = session.getUserAgent();
            if (session.getMethod() != null && !"".equals(session.getMethod())) method = session.getMethod();
            params = session.getParams();
            referer = session.getReferer();
            if (session.getCharset() != null && !"".equals(session.getCharset())) charset = session.getCharset();
        }
        // When this property is set, it must parse as a Long; otherwise Long.valueOf throws
        // NumberFormatException. The plugin it names is set on the rules and takes part in the
        // route choice below.
        String p = this.services.getSystemConfig().getProperty("system.property.urlfetchPluginId");
        if (p != null && !"".equals(p))
            rules.setUrlFetchPlugin(this.services.getPluginDao().findPlugin(Long.valueOf(p)));
        // a fully configured proxy takes over the fetch; otherwise request directly
        if (rules.getProxy() != null && rules.getProxy().getHost() != null && rules.getProxy().getPort() != null) {
            // The proxy branch is checked first, so it wins even when a fetch plugin was just set
            // above.
            this.services.getHttpClient().fillResult(fetchResult, rules.getProxy(), urlString, method, headers, charset, tag, params);
        } else if (rules.getUrlFetchPlugin() != null) {
            // The plugin receives the params encoded as a single string, and it gets cookies only
            // when a session exists.
            this.services.getUrlFetchPluginCache().fetchWithPlugin(fetchResult, rules.getUrlFetchPlugin(), urlString, null, headers, null, CookieListUtils.encode(params), session == null ? null : session.getCookies());
        } else {
            List<String> strParams = null;
            // A null or empty param list is sent as null.
            if (params != null && !params.isEmpty()) strParams = StreamHelper.toStringList(params);
            HttpRequest httpRequest = new HttpRequest(this.services.getHttpClient());
            httpRequest.setTag(tag);
            httpRequest.setUrl(urlString);
            httpRequest.setHeaders(headers);
            httpRequest.setParams(strParams);
            httpRequest.setConnectTimeout(this.services.getConnectTimeout());
            httpRequest.setReadTimeout(this.services.getReadTimeout());
            httpRequest.setFollowRedirects(this.services.getFollowRedirects());
            httpRequest.setReferer(referer);
            httpRequest.setUserAgent(userAgent);
            httpRequest.setCharset(charset);
            httpRequest.setSiteId(rules.getSiteId());
            if (session != null) httpRequest.setCookies(session.getCookies());
            // The method match ignores case, so "post" goes to post(). Any method other than POST
            // or GET, such as "PUT", is set on the request and passed to execute().
            if (HttpMethod.POST.name().equalsIgnoreCase(method)) {
                // The FetchCallback built above is replaced here by the client's own result
                // object.
                fetchResult = this.services.getHttpClient().post(httpRequest);
            } else if (HttpMethod.GET.name().equalsIgnoreCase(method)) {
                fetchResult = this.services.getHttpClient().get(httpRequest);
            } else {
                httpRequest.setMethod(method);
                fetchResult = this.services.getHttpClient().execute(httpRequest);
            }
        }
        // Each fetch that was not answered from the cache increments the FURL counter by one,
        // unless an exception was thrown before this point.
        this.services.getCounterStore().increment(1, LogTarget.FURL.name());
        if (fetchResult.getRedirectUrl() != null && !"".equals(fetchResult.getRedirectUrl())) {
            // When the result has a redirect URL but no final URL, the requested URL becomes the
            // final URL.
            fetchResult.setFinalUrl((fetchResult.getFinalUrl() != null) ? fetchResult.getFinalUrl() : urlString);
            if (rules.getPluginId() != null)
                this.services.getPluginStore().put(rules.getPluginId(), fetchResult);
        }
        // The encoding reported is the request charset chosen above: the session's if it was set,
        // otherwise the system default.
        fetchResult.setEncoding(charset);
        return fetchResult;
    }
}
