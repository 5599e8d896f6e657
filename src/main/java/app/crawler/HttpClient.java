package app.crawler;

import com.evsaro.plugin.bo.HttpCookieBo;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The crawler's HTTP client, over HttpURLConnection: sends a {@link HttpRequest} through the request's proxy (else
 * the context's) and reads the response into a {@link FetchCallback}. Its context is a cookie store per site, which
 * the requests of the site share ({@link HttpRequest#getSiteId()}; one more for the requests of no site), and
 * which keeps the session cookies that a request adds. A response of status 404 throws FileNotFoundException, other
 * error statuses IOException, as HttpURLConnection does.
 */
public class HttpClient {

    /**
     * Matches an optional quote and a name. For example, text/html; charset="UTF-8" gives UTF-8.
     * "charset=" alone matches nothing.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

    /** The redirects that a request follows at most, as HttpURLConnection does by default. */
    private static final int MAX_REDIRECTS = 20;

    private final AppContext context;

    /**
     * One jar per site id. The requests of no site share key -1.
     */
    private final Map<Long, CookieManager> cookies = new ConcurrentHashMap<Long, CookieManager>();

    public HttpClient(AppContext context) {
        this.context = context;
    }

    private CookieManager cookiesOf(Long siteId) {
        // With a null store, CookieManager keeps its own in-memory store. ACCEPT_ALL keeps every
        // cookie a response sets.
        return cookies.computeIfAbsent(siteId == null ? -1L : siteId,
                id -> new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    public FetchCallback get(HttpRequest request) throws IOException {
        // This overwrites any method already set on the request.
        request.setMethod("GET");
        return execute(request);
    }

    public FetchCallback post(HttpRequest request) throws IOException {
        request.setMethod("POST");
        return execute(request);
    }

    /**
     * Sends the request with its method, or else a POST when it has a body or parameters and a GET when not; a
     * request whose connection fails is sent again up to its retries.
     */
    public FetchCallback execute(HttpRequest request) throws IOException {
        // Only ConnectException is retried. With maxRetries 2 there are at most three tries; any
        // other IOException propagates at once.
        for (int attempt = 0;; attempt++) {
            // A fresh result on each try, so no fields from a failed try reach the caller.
            FetchCallback result = new FetchCallback();
            try {
                fill(result, request);
                return result;
            } catch (ConnectException e) {
                if (attempt >= request.getMaxRetries()) {
                    throw e;
                }
            }
        }
    }

    /** Fetches the URL through the proxy into the given result. */
    public void fillResult(FetchCallback result, HttpProxy proxy, String url, String method, Map<String, String> headers,
            String charset, String tag, List<String> params) throws IOException {
        HttpRequest request = new HttpRequest(this);
        // The form's proxy replaces the context's for this fetch.
        request.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
        request.setUrl(url);
        request.setMethod(method);
        request.setHeaders(headers);
        request.setCharset(charset);
        request.setTag(tag);
        request.setParams(params);
        request.setConnectTimeout(context.getConnectTimeout());
        request.setReadTimeout(context.getReadTimeout());
        // This calls fill directly, so a failed connection is not retried here.
        fill(result, request);
    }

    /** The charset of the page at the URL, or the configured request charset when it names none. */
    public String detectEncoding(SystemConfig config, String url, int timeoutMs) {
        HttpRequest request = new HttpRequest(this);
        request.setUrl(url);
        // An empty charset gives "charset=", which names nothing. The encoding is then null unless
        // the page names one, and the fallback below applies.
        request.setCharset("");
        request.setConnectTimeout(timeoutMs);
        request.setReadTimeout(timeoutMs);
        try {
            String encoding = execute(request).getEncoding();
            if (encoding != null) {
                return encoding;
            }
        } catch (IOException e) {
            ErrorLogger.logWarn("Cannot detect the encoding of " + url, e);
        }
        return config.getHttpRequestCharset();
    }

    private void fill(FetchCallback result, HttpRequest request) throws IOException {
        // A relative URL is resolved against the request's host.
        URL url = request.getHost() == null ? new URL(request.getUrl())
                : new URL(new URL(request.getHost()), request.getUrl());
        URI uri;
        try {
            // The cookie jar is keyed by URI, not URL.
            uri = url.toURI();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Proxy proxy = request.getProxy() != null ? request.getProxy() : context.getProxy();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
        try {
            // A body wins over parameters. With neither, the method falls back to GET.
            String body = request.getBody() != null ? request.getBody() : CookieListUtils.encode(request.getParams());
            // setRequestMethod accepts upper-case names only, so "get" is raised to "GET".
            String method = request.getMethod() != null ? request.getMethod().toUpperCase()
                    : body != null ? "POST" : "GET";
            Map<String, String> headers = new HashMap<String, String>();
            List<HttpCookie> received = new ArrayList<HttpCookie>();
            // the redirects are followed here, so that each response's cookies are kept under its own URL
            for (int redirects = 0;; redirects++) {
                // Each redirect opens a new connection, so every setting is applied again.
                conn.setRequestMethod(method);
                conn.setConnectTimeout(request.getConnectTimeout());
                conn.setReadTimeout(request.getReadTimeout());
                // Redirects are followed here instead, so their cookies land under each hop's own
                // URI.
                conn.setInstanceFollowRedirects(false);
                if (request.getHeaders() != null) {
                    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (request.getUserAgent() != null && !request.getUserAgent().isEmpty()) {
                    conn.setRequestProperty("User-Agent", request.getUserAgent());
                }
                if (request.getReferer() != null && !request.getReferer().isEmpty()) {
                    conn.setRequestProperty("Referer", request.getReferer());
                }
                CookieManager jar = cookiesOf(request.getSiteId());
                // The session cookies go into the jar once, under the first URI. The path defaults
                // to "/".
                if (request.getCookies() != null && redirects == 0) {
                    for (HttpCookieBo cookie : request.getCookies()) {
                        jar.put(uri, Collections.singletonMap("Set-Cookie", Collections.singletonList(cookie.getName()
                                + "=" + cookie.getValue() + "; Path=" + (cookie.getPath() == null ? "/" : cookie.getPath())
                                + (cookie.getDomain() == null ? "" : "; Domain=" + cookie.getDomain()))));
                    }
                }
                // The jar answers with a Cookie header. It replaces a Cookie header given in the
                // request's headers.
                for (Map.Entry<String, List<String>> header : jar
                        .get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
                    if (!header.getValue().isEmpty()) {
                        conn.setRequestProperty(header.getKey(), String.join("; ", header.getValue()));
                    }
                }
                // After a redirect that switched to GET no body is written. After a 307 or 308 the
                // body is sent again.
                if (!"GET".equals(method)) {
                    HttpHelper.writeBody(conn, body);
                }
                result.setTag(request.getTag());
                // Reading the response code sends the request and reads the status line.
                result.setStatus(conn.getResponseCode());
                // This response's Set-Cookie headers are stored before the next hop, so that hop
                // sends them.
                jar.put(uri, conn.getHeaderFields());
                // Only the last response's headers are kept, while received gathers the cookies of
                // every hop.
                headers.clear();
                for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                    // The null key is the status line.
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), String.join(", ", header.getValue()));
                        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                            received.addAll(CookieListUtils.normalize(header.getValue()));
                        }
                    }
                }
                String location = conn.getHeaderField("Location");
                // With following off, a 3xx is returned as it is, and its Location goes into
                // redirectUrl below.
                if (!request.isFollowRedirects() || result.getStatus() / 100 != 3 || location == null) {
                    break;
                }
                // This is checked after a 3xx arrives, so 20 redirects are followed and a 21st
                // throws.
                if (redirects >= MAX_REDIRECTS) {
                    throw new ProtocolException("Server redirected too many times (" + MAX_REDIRECTS + ")");
                }
                conn.disconnect();
                // Location is resolved against the current URL, so a relative Location works.
                URL next = new URL(conn.getURL(), location);
                try {
                    uri = next.toURI();
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                conn = (HttpURLConnection) next.openConnection(proxy);
                // a 307 or 308 sends the request again, the other redirects get the new URL
                if (result.getStatus() != 307 && result.getStatus() != 308) {
                    method = "GET";
                }
            }
            // These are set before the body is read. A fillResult caller keeps status, headers and
            // cookies even when an error status throws below.
            result.setHeaders(headers);
            result.setCookies(received);
            result.setFinalUrl(conn.getURL().toString());
            if (!conn.getURL().toString().equals(url.toString())) {
                result.setRedirectUrl(conn.getURL().toString());
            } else if (result.getStatus() / 100 == 3) {
                result.setRedirectUrl(conn.getHeaderField("Location"));
            }
            byte[] bytes;
            // For status 400 and above, getInputStream throws: FileNotFoundException for 404,
            // IOException otherwise.
            try (InputStream in = conn.getInputStream()) {
                bytes = in.readAllBytes();
            }
            // Order: the Content-Type, then a meta tag in the body, then the request's charset,
            // then the configured one. UTF-8 is used when none is known.
            Charset charset = charsetOf(conn.getContentType());
            if (charset == null) {
                // ISO-8859-1 maps every byte to one char, so any bytes decode and an ASCII meta
                // tag stays readable. Only the first 2048 bytes are scanned.
                charset = charsetOf(new String(bytes, 0, Math.min(bytes.length, 2048), StandardCharsets.ISO_8859_1));
            }
            if (charset == null) {
                charset = charsetOf("charset=" + (request.getCharset() != null ? request.getCharset()
                        : context.getSystemConfig().getHttpRequestCharset()));
            }
            result.setEncoding(charset == null ? null : charset.name());
            result.setBody(new String(bytes, charset == null ? StandardCharsets.UTF_8 : charset));
        } finally {
            conn.disconnect();
        }
    }

    /** The charset that the text names (a Content-Type or a meta tag), if Java knows it. */
    private static Charset charsetOf(String text) {
        // Null text matches nothing and gives null.
        Matcher m = CHARSET.matcher(text == null ? "" : text);
        if (m.find()) {
            try {
                // Unknown and malformed names both throw subclasses of IllegalArgumentException.
                return Charset.forName(m.group(1));
            } catch (IllegalArgumentException e) {
                AppLogger.warn("Unknown charset: " + m.group(1));
            }
        }
        return null;
    }
}
