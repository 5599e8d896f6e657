package app.crawler;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares this crawler with the spider-pool server of {@code spider.share.url}: publishes it there as a spider node
 * through the server's {@code API202} ({@link CrawlerAdminApi#publishSpider}), and withdraws the share again.
 */
public class ShareApi {

    private final AppContext context;

    public ShareApi(AppContext context) {
        this.context = context;
    }

    public Boolean share(String url, String rpcKey) {
        PoolRequest request = new PoolRequest(null, url, context.getSpiderName(), null, rpcKey);
        // True only when the server answers the publish with a non-null result.
        return getServer(rpcKey).publishSpider(request) != null;
    }

    public Boolean unshare(String url, String rpcKey) {
        // The url is not used. The server's spider URLs are cleared, and true is returned whenever
        // the call does not throw.
        getServer(rpcKey).clearSpiderUrls();
        return Boolean.TRUE;
    }

    /** The deploy info of the spider-pool server. */
    public Map<String, String> getShareInfo() {
        // Uses the crawler's own rpcAuth, not the caller's key.
        return getServer(context.getRpcAuth()).getDeployInfo();
    }

    private CrawlerAdminApi getServer(String rpcKey) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("rpcAuth", rpcKey);
        // The property is joined without a separator, so it has to end with "/".
        String url = context.getSystemConfig().getProperty("spider.share.url") + "_ah/remote/" + "API202";
        // A new proxy is made on every call. The key travels in the "rpcAuth" header.
        return new RpcClientFactory(context).createProxy(CrawlerAdminApi.class, url, headers);
    }
}
