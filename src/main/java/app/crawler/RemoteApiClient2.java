package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.caucho.hessian.client.AbstractHessianConnection;
import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianConnectionFactory;
import com.caucho.hessian.client.HessianProxyFactory;

/**
 * A Hessian client of a remote service at {@code address + servicePath}, reached through the given proxy. Each call
 * sends the program's rpcAuth header, and any headers given to {@link #withHeaders}.
 */
public abstract class RemoteApiClient2<T> {

    private static final int CONNECT_TIMEOUT_MS = 45000;

    private static final int READ_TIMEOUT_MS = 120000;

    private final Proxy proxy;

    private final String url;

    private final Class<T> apiClass;

    protected RemoteApiClient2(Proxy proxy, String address, Class<T> apiClass, String servicePath) {
        this.proxy = proxy == null ? Proxy.NO_PROXY : proxy;
        this.url = address.endsWith("/") ? address + servicePath : address + "/" + servicePath;
        this.apiClass = apiClass;
    }

    public T getApi() {
        return withHeaders(null);
    }

    public T withHeaders(final Map<String, String> headers) {
        final Map<String, String> sent = new HashMap<String, String>();
        sent.put("rpcAuth", ConfigFactory.getInstance().getAppContext().getRpcAuth());
        if (headers != null) {
            sent.putAll(headers);
        }
        final HessianProxyFactory factory = new HessianProxyFactory();
        factory.setConnectionFactory(new HessianConnectionFactory() {
            @Override
            public void setHessianProxyFactory(HessianProxyFactory proxyFactory) {
            }

            @Override
            public HessianConnection open(URL target) throws IOException {
                HttpURLConnection conn = (HttpURLConnection) target.openConnection(proxy);
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                for (Map.Entry<String, String> header : sent.entrySet()) {
                    if (header.getValue() != null) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                return new Connection(conn);
            }
        });
        try {
            return apiClass.cast(factory.create(apiClass, url));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(url, e);
        }
    }

    /** One Hessian call over an HTTP connection. */
    private static final class Connection extends AbstractHessianConnection {

        private final HttpURLConnection conn;

        Connection(HttpURLConnection conn) {
            this.conn = conn;
        }

        @Override
        public void addHeader(String key, String value) {
            conn.setRequestProperty(key, value);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return conn.getOutputStream();
        }

        @Override
        public void sendRequest() throws IOException {
            conn.getResponseCode();
        }

        @Override
        public int getStatusCode() {
            try {
                return conn.getResponseCode();
            } catch (IOException e) {
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        }

        @Override
        public String getStatusMessage() {
            try {
                return conn.getResponseMessage();
            } catch (IOException e) {
                return e.getMessage();
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        }

        @Override
        public String getContentEncoding() {
            return conn.getContentEncoding();
        }

        @Override
        public void destroy() {
            conn.disconnect();
        }
    }
}
