package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import com.caucho.hessian.client.AbstractHessianConnection;
import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianConnectionFactory;
import com.caucho.hessian.client.HessianProxyFactory;

/**
 * A Hessian client of a remote service at {@code address + servicePath}, reached through the given proxy: a proxy of
 * {@link RemoteProxyFactory} (rpcAuth and the headers given to {@link #withHeaders}) over the proxy's connections.
 */
public abstract class RemoteApiClient<T> {

    private final String url;

    private final Class<T> apiClass;

    private final HessianConnectionFactory connections;

    protected RemoteApiClient(Proxy proxy, String address, Class<T> apiClass, String servicePath) {
        // A null proxy means a direct connection.
        final Proxy through = proxy == null ? Proxy.NO_PROXY : proxy;
        this.url = address.endsWith("/") ? address + servicePath : address + "/" + servicePath;
        this.apiClass = apiClass;
        this.connections = new HessianConnectionFactory() {
            // Left empty: these connections use nothing of the proxy factory.
            @Override
            public void setHessianProxyFactory(HessianProxyFactory proxyFactory) {
            }

            @Override
            public HessianConnection open(URL target) throws IOException {
                HttpURLConnection conn = (HttpURLConnection) target.openConnection(through);
                // RemoteProxyFactory's timeouts in milliseconds, narrowed to int as
                // HttpURLConnection takes them.
                conn.setConnectTimeout((int) RemoteProxyFactory.CONNECT_TIMEOUT_MS);
                conn.setReadTimeout((int) RemoteProxyFactory.READ_TIMEOUT_MS);
                // The Hessian call is written to the request body, so output must be enabled
                // before getOutputStream.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                return new Connection(conn);
            }
        };
    }

    public T getApi() {
        // No extra headers.
        return withHeaders(null);
    }

    public T withHeaders(Map<String, String> headers) {
        try {
            return RemoteProxyFactory.createRemoteProxyWithContext(builder -> builder.setConnectionFactory(connections),
                    apiClass, url, true, headers, RemoteProxyFactory.CONNECT_TIMEOUT_MS, RemoteProxyFactory.READ_TIMEOUT_MS);
        } catch (MalformedURLException e) {
            // Unchecked, with the url as message.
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
            // Asking for the status code sends the request and waits for the reply.
            conn.getResponseCode();
        }

        @Override
        public int getStatusCode() {
            try {
                return conn.getResponseCode();
            } catch (IOException e) {
                // A failed status read is reported as 500.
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
            // From status 400 on, the body comes from the error stream, which can be null when
            // there is none.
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
