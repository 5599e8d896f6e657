package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fetching pages through the context's fetcher: the request a session describes, cookies, redirects, the fetch
 * cache, and the error paths (404, timeout, a charset Java does not know).
 */
class CrawlFetchTest {

    static LocalSite site;

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    @BeforeAll
    static void start() throws Exception {
        site = new LocalSite()
                .handle("/echo", ex -> {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    // Every /echo answer sets sid=42. A later fetch for the same site must send it
                    // back.
                    ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
                    // The fields are method, User-Agent, X-Test, body and Cookie, joined by '|'. A
                    // missing header shows as "null".
                    LocalSite.send(ex, 200, "text/plain", String.join("|", ex.getRequestMethod(),
                            ex.getRequestHeaders().getFirst("User-Agent"), ex.getRequestHeaders().getFirst("X-Test"),
                            body, ex.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8));
                })
                .handle("/hop", ex -> {
                    // The cookie is set on the redirect itself, to show cookies of a 302 are kept.
                    ex.getResponseHeaders().add("Set-Cookie", "hop=1; Path=/");
                    ex.getResponseHeaders().set("Location", "/echo");
                    LocalSite.send(ex, 302, "text/plain", new byte[0]);
                })
                .handle("/moved", ex -> {
                    ex.getResponseHeaders().set("Location", "/echo");
                    LocalSite.send(ex, 302, "text/plain", new byte[0]);
                })
                .handle("/slow", ex -> {
                    try {
                        // Three seconds, well past the timeout of 1 that errorPaths sets. A fetch
                        // that hit this page in the cache test would show as a delay.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    LocalSite.send(ex, 200, "text/plain", "late".getBytes(StandardCharsets.UTF_8));
                })
                .page("/gbk", "text/html", "<meta charset=\"GBK\"><p>\u4e2d\u6587</p>".getBytes(Charset.forName("GBK")))
                .page("/bogus", "text/html; charset=bogus", "caf\u00e9".getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        site.stop();
    }

    FetchCallback fetch(CrawlConfig config, String path) throws Exception {
        return ctx.getFetcher().fetchPage(config, site.url(path), false, null, null);
    }

    @Test
    void theSessionsRequestIsSentAndTheCookiesKept() throws Exception {
        CrawlSession session = new CrawlSession();
        session.setUserAgent("TestBot/1");
        session.setMethod("POST");
        session.setPostData("a=1&b=2");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Test", "t");
        session.setHeaders(headers);
        CrawlConfig config = new CrawlConfig();
        config.setSession(session);
        config.setSiteId(4242L);
        // The fetched-URL count before the run. The two fetches to site 4242 below add 2.
        int fetched = ctx.getCounterStore().getCount(LogTarget.FURL.name(), null);

        // The first fetch has no cookie yet, hence "null" at the end.
        assertEquals("POST|TestBot/1|t|a=1&b=2|null", fetch(config, "/echo").getBody());
        CrawlConfig sameSite = new CrawlConfig();
        // Same site id but no session. The default User-Agent and GET are used, and the sid cookie
        // from the first fetch is sent.
        sameSite.setSiteId(4242L);
        FetchCallback plain = fetch(sameSite, "/echo");
        assertEquals("GET|" + ctx.getSystemConfig().getHttpRequestUserAgent() + "|null||sid=42", plain.getBody());
        assertEquals("42", plain.getCookies().get(0).getValue());
        assertEquals(fetched + 2, ctx.getCounterStore().getCount(LogTarget.FURL.name(), null));

        // Post data but no method, so the method comes from http.request.method.
        CrawlSession noMethod = new CrawlSession();
        noMethod.setPostData("c=3");
        CrawlConfig configured = new CrawlConfig();
        configured.setSession(noMethod);
        ctx.getSystemConfig().setProperty("http.request.method", "POST");
        try {
            assertTrue(fetch(configured, "/echo").getBody().startsWith("POST|"));
        } finally {
            ctx.getSystemConfig().setProperty("http.request.method", "GET");
        }
    }

    @Test
    void theCookiesOfARedirectAreKept() throws Exception {
        CrawlConfig config = new CrawlConfig();
        // A site of its own, so the sid cookie of 4242 is not sent. /echo then sees only hop=1 and
        // adds sid=42.
        config.setSiteId(4343L);
        FetchCallback hop = fetch(config, "/hop");
        assertTrue(hop.getBody().endsWith("|hop=1"));
        assertEquals("[hop=1, sid=42]", hop.getCookies().toString());
    }

    @Test
    void redirectsAreFollowedAndPagesReadInTheirCharset() throws Exception {
        FetchCallback moved = fetch(new CrawlConfig(), "/moved");
        assertEquals(site.url("/echo"), moved.getFinalUrl());
        assertEquals(site.url("/echo"), moved.getRedirectUrl());

        FetchCallback gbk = fetch(new CrawlConfig(), "/gbk");
        assertTrue(gbk.getBody().contains("\u4e2d\u6587"));
    }

    @Test
    void aCachedResultIsServedWithoutFetching() throws Exception {
        FetchCallback cached = new FetchCallback();
        // With the cache flag on and key-1 stored, the very same object comes back and /slow is
        // never fetched.
        ctx.getCacheManager().getCallbackCache().put("key-1", cached);
        assertSame(cached, ctx.getFetcher().fetchPage(new CrawlConfig(), site.url("/slow"), true, "key-1", null));
    }

    @Test
    void errorPaths() throws Exception {
        assertThrows(FileNotFoundException.class, () -> fetch(new CrawlConfig(), "/missing"));
        // A preview of a missing page answers null instead of throwing.
        assertNull(new CrawlService(ctx).crawlPreview("{\"ruleGroups\":[[]]}", site.url("/missing")));

        FetchCallback bogus = fetch(new CrawlConfig(), "/bogus");
        assertEquals("caf\u00e9", bogus.getBody());

        String timeout = ctx.getSystemConfig().getProperty("url.fetch.timeout");
        ctx.getSystemConfig().setProperty("url.fetch.timeout", "1");
        try {
            assertThrows(SocketTimeoutException.class, () -> fetch(new CrawlConfig(), "/slow"));
            // crawlSimple reports the timeout as the content instead of throwing.
            assertEquals("Read timed out", new CrawlService(ctx).crawlSimple("{}", site.url("/slow")).getContent());
        } finally {
            ctx.getSystemConfig().setProperty("url.fetch.timeout", timeout);
        }
    }
}
