package app.crawler;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates Hessian proxies of remote services ({@link RemoteProxyFactory}) that send the context's rpcAuth key, or
 * the one the given headers name.
 */
public class RpcClientFactory {

    private final AppContext context;

    public RpcClientFactory(AppContext context) {
        this.context = context;
    }

    public <T> T createProxy(Class<T> apiInterface, String url, Map<String, String> headers) {
        Map<String, String> sent = new HashMap<String, String>();
        sent.put("rpcAuth", context.getRpcAuth());
        if (headers != null) {
            sent.putAll(headers);
        }
        try {
            return RemoteProxyFactory.createRemoteProxyWithHeaders(apiInterface, url, false, sent);
        } catch (MalformedURLException e) {
            throw new InvalidUrlException(e);
        }
    }
}
