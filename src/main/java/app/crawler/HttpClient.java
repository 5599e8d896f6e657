package app.crawler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends {@link HttpRequest}s over HttpURLConnection, through the request's proxy or else the context's.
 */
public class HttpClient {

    private final AppContext context;

    public HttpClient(AppContext context) {
        this.context = context;
    }

    /**
     * Sends the request, a POST of its body when it has one, else a GET, trying again up to its retries when the
     * connection fails.
     */
    public FetchCallback execute(HttpRequest request) throws IOException {
        URL url = request.getHost() == null ? new URL(request.getUrl())
                : new URL(new URL(request.getHost()), request.getUrl());
        Proxy proxy = request.getProxy() != null ? request.getProxy() : context.getProxy();
        for (int attempt = 0;; attempt++) {
            try {
                return send(url, proxy, request);
            } catch (IOException e) {
                if (attempt >= request.getMaxRetries()) {
                    throw e;
                }
            }
        }
    }

    private FetchCallback send(URL url, Proxy proxy, HttpRequest request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
        try {
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.getBody() != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            FetchCallback result = new FetchCallback();
            result.setStatus(conn.getResponseCode());
            InputStream in = result.getStatus() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(bytes);
                }
            }
            String charset = request.getCharset() != null ? request.getCharset() : "UTF-8";
            result.setBody(bytes.toString(charset));
            return result;
        } finally {
            conn.disconnect();
        }
    }
}
