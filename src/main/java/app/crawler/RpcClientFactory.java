package app.crawler;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * Creates Hessian proxies of remote services ({@link RemoteProxyFactory}) that send the program's rpcAuth key, or
 * the one the given headers name.
 */
public class RpcClientFactory {

    /** The proxies send the rpcAuth key of the program's one context. */
    public RpcClientFactory(AppContext context) {
    }

    public <T> T createProxy(Class<T> apiInterface, String url, Map<String, String> headers) {
        try {
            // true has each proxy send the rpcAuth key.
            return RemoteProxyFactory.createRemoteProxyWithHeaders(apiInterface, url, true, headers);
        } catch (MalformedURLException e) {
            // InvalidUrlException is unchecked, since createProxy declares nothing.
            throw new InvalidUrlException(e);
        }
    }
}
