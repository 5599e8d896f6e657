package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Pages that the crawl tests fetch, served on 127.0.0.1: each path answers with the handler given for it. Also the
 * Jetty server of the servlet tests and the site that many tests crawl or store rows for.
 */
final class LocalSite {

    private final HttpServer server;

    LocalSite() throws IOException {
        // Port 0 lets the system pick a free port, and port() reads it back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor the server handles requests on its one dispatcher thread, so a slow
        // handler would hold up all others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    LocalSite handle(String path, HttpHandler handler) {
        // A context matches every path under its own prefix unless a longer context is given for
        // that path.
        server.createContext(path, handler);
        return this;
    }

    LocalSite page(String path, String contentType, byte[] body) {
        return handle(path, ex -> send(ex, 200, contentType, body));
    }

    LocalSite page(String path, String html) {
        return page(path, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        // For HttpExchange, -1 means no body, while 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    void stop() {
        server.stop(0);
    }

    /** A site of the context's site store, with the store's defaults. */
    static Crawler_SiteTable newSite(String name, String url) {
        return ConfigFactory.getInstance().getAppContext().getSiteDao().insertSite(name, url, 0, null, false, null,
                false, null, null, null, false, null, null, false, null, 0);
    }

    /** Starts Jetty on 127.0.0.1 with the servlets of the handler. */
    static Server jetty(ServletContextHandler handler) throws Exception {
        // Port 0 picks a free port, which address() reads back once the server has started.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        jetty.setHandler(handler);
        jetty.start();
        return jetty;
    }

    /** The URL of a Jetty connector, without the closing "/". */
    static String address(Server jetty, int connector) {
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[connector]).getLocalPort();
    }
}
