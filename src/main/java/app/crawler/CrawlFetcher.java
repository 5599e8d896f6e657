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
    public FetchResult fetchPage(CrawlRules rules, String urlString, boolean cached, String cacheKey, String queueName) throws IOException {
        if (cached && cacheKey != null) {
            FetchResult result = this.services.getRuntime().getFetchCache().getResult(cacheKey);
            if (result != null) return result;
        }
        Map<String, String> headers = this.services.getConfig().getHeaders();
        List<Object> params = null;
        String method = this.services.getRequestInfo().getMethod();
        String charset = this.services.getRequestInfo().getEncoding();
        String referer = null;
        String editorName = null;
        String tag = null;
        PingOptions pingOptions = rules.getPingOptions();
        if (pingOptions != null && pingOptions.getTag() != null && !"".equals(pingOptions.getTag().trim()))
            tag = pingOptions.getTag();
        FetchResult fetchResult = new FetchResult();
        fetchResult.setTag(tag);
        if (pingOptions != null) {
            if (pingOptions.getHeaders() != null) headers.putAll(pingOptions.getHeaders());
            if (pingOptions.getUserAgent() != null && !"".equals(pingOptions.getUserAgent()))
                charset = pingOptions.getUserAgent();
            method = pingOptions.getMethod();
            params = pingOptions.getParams();
            referer = pingOptions.getReferer();
            editorName = pingOptions.getEditorName();
        }
        String p = this.services.getRuntime().getSystemConfig().getProperty("system.property.urlfetchPluginId");
        if (p != null && !"".equals(p))
            rules.setPlugin(this.services.getPluginRegistry().findPlugin(Long.valueOf(p)));
        // a fully configured proxy takes over the fetch; otherwise request directly
        if (rules.getProxy() != null && rules.getProxy().getHost() != null && rules.getProxy().getPort() != null) {
            this.services.getFetchExecutor().fillResult(fetchResult, rules.getProxy(), urlString, method, headers, charset, tag, params);
        } else {
            List<String> strParams = null;
            if (params != null && !params.isEmpty()) strParams = StreamHelper.toStringList(params);
            HttpRequest httpRequest = new HttpRequest(HttpClientProvider.getDefaultClient());
            httpRequest.setTag(tag);
            httpRequest.setUrl(urlString);
            httpRequest.setHeaders(headers);
            httpRequest.setParams(strParams);
            httpRequest.setConnectTimeout(this.services.getConnectTimeout());
            httpRequest.setReadTimeout(this.services.getReadTimeout());
            httpRequest.setFollowRedirects(this.services.getFollowRedirects());
            httpRequest.setReferer(referer);
            httpRequest.setUserAgent(editorName);
            if (HttpClient.HttpMethod.POST.name().equalsIgnoreCase(method)) {
                fetchResult = this.services.getHttpClient().post(httpRequest);
            } else if (HttpClient.HttpMethod.GET.name().equalsIgnoreCase(method)) {
                fetchResult = this.services.getHttpClient().get(httpRequest);
            } else {
                httpRequest.setMethod(method);
                fetchResult = this.services.getHttpClient().send(httpRequest);
            }
        }
        this.services.getCounterStore().increment(1, LogTarget.FURL.name());
        if (fetchResult.getRedirectUrl() != null && !"".equals(fetchResult.getRedirectUrl())) {
            fetchResult.setResolvedUrl((fetchResult.getResolvedUrl() != null) ? fetchResult.getResolvedUrl() : urlString);
            if (rules.getPluginId() != null)
                this.services.getPluginStore().put(rules.getPluginId(), fetchResult);
        }
        fetchResult.setEncoding(charset);
        return fetchResult;
    }
}
