package app.crawler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianProxy;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.HessianRemoteObject;

/**
 * Builds Hessian proxies of remote services that send this program's rpcAuth header (when credentials are sent)
 * and the given headers with every call.
 */
public class RemoteCallBuilder extends HessianProxyFactory {

    private final Map<String, String> headers = new HashMap<String, String>();

    private boolean sendCredentials;

    private RemoteCallContext context;

    public void setSendCredentials(Boolean sendCredentials) {
        // Null counts as false.
        this.sendCredentials = Boolean.TRUE.equals(sendCredentials);
    }

    public void setHeaders(Map<String, String> headerMap) {
        if (headerMap != null) {
            // Maps add up across calls, and later values win per key; null changes nothing.
            headers.putAll(headerMap);
        }
    }

    public void setContext(RemoteCallContext context) {
        this.context = context;
    }

    public Object build(Class<?> apiInterface, String apiUrl) throws MalformedURLException {
        return create(apiInterface, apiUrl);
    }

    @Override
    public Object create(Class<?> api, URL url, ClassLoader loader) {
        // Headers are fixed here: setHeaders after create does not reach this proxy.
        final Map<String, String> sent = new HashMap<String, String>();
        if (sendCredentials) {
            sent.put("rpcAuth", ConfigFactory.getInstance().getAppContext().getRpcAuth());
        }
        // Added after rpcAuth, so a given rpcAuth header replaces the program's key.
        sent.putAll(headers);
        HessianProxy handler = new HessianProxy(url, this, api) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void addRequestHeaders(HessianConnection conn) {
                super.addRequestHeaders(conn);
                for (Map.Entry<String, String> header : sent.entrySet()) {
                    // Null values, such as an unset rpcAuth key, are not sent.
                    if (header.getValue() != null) {
                        conn.addHeader(header.getKey(), header.getValue());
                    }
                }
            }
        };
        // It also implements HessianRemoteObject, as Hessian's own proxies do.
        return java.lang.reflect.Proxy.newProxyInstance(loader, new Class<?>[] {api, HessianRemoteObject.class}, handler);
    }
}
