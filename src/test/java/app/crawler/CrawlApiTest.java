package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The crawl API of this program's own spider: preview of rules on a URL, crawl with rules across pages, simple
 * fetch, ping, and queueing a crawl.
 */
class CrawlApiTest {

    static final BlockingQueue<CrawlerInfo> QUEUED = new ArrayBlockingQueue<CrawlerInfo>(10);

    /**
     * Written on the local server's handler thread and read on the test thread.
     */
    static volatile String lastPing;

    static LocalSite site;

    /** Rules of a list page: the item titles, the next-page link, and the paging variables (two pages at most). */
    static final String RULES = "{ruleGroups:[["
            + "{name:'title',labelType:'1',searchMode:'csspath',selectExpress:'li',isLoop:'true'},"
            + "{name:'next',labelType:'2',searchMode:'csspath',selectExpress:'a.next',selectAttr:'href',isAbsolute:'true'},"
            + "{name:'SYS_VAR_NEXTLINKEXPRESS',labelType:'2',searchMode:'label',labelCombination:'${next}'},"
            + "{name:'SYS_VAR_NEXTPAGEMAXTIMES',labelType:'2',searchMode:'label',labelCombination:'2'}]]}";

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    final CrawlService api = new CrawlService(ctx);

    @BeforeAll
    static void start() throws Exception {
        site = new LocalSite()
                .page("/p1", "<ul><li>A</li><li>B</li></ul><a class=\"next\" href=\"p2\">next</a>")
                .page("/p2", "<ul><li>C</li></ul><a class=\"next\" href=\"p3\">next</a>")
                .page("/p3", "<ul><li>D</li></ul>")
                .handle("/ping", ex -> {
                    // Method, User-Agent and body go into one string, so one assertion checks all
                    // three.
                    lastPing = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
                            + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    LocalSite.send(ex, 200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8));
                });
    }

    @AfterAll
    static void stop() {
        site.stop();
    }

    @Test
    void previewShowsTheLinkVariablesOfTheFirstRecord() {
        CrawlResult preview = api.crawlPreview(RULES, site.url("/p1"));
        // Splitting on CRLF, the third line holds the link variables of the first record. The next
        // link is absolute because isAbsolute is set.
        assertEquals("Data:[next>" + site.url("/p2") + "]", preview.getContent().split("\r\n")[2]);
        assertEquals(200, preview.getStatus());
        // With empty rules there is no preview at all.
        assertNull(api.crawlPreview("", site.url("/p1")));
    }

    @Test
    void crawlWithRulesFollowsTheNextLinkUpToTheMaximum() {
        String content = api.crawlWithRules(1L, RULES, site.url("/p1"), null).getContent();
        // SYS_VAR_NEXTPAGEMAXTIMES is 2, so p1 and p2 give A, B and C, and p3's D is never
        // reached.
        assertTrue(content.contains("title>A") && content.contains("title>B") && content.contains("title>C"), content);
        assertFalse(content.contains("title>D"), content);
    }

    @Test
    void simpleFetchAndPing() {
        CrawlResult fetched = api.crawlSimple("{}", site.url("/p3"));
        assertEquals("<ul><li>D</li></ul>", fetched.getContent());
        // With no redirect, the final URL is the one requested.
        assertEquals(site.url("/p3"), fetched.getFinalUrl());

        CrawlSession session = new CrawlSession();
        session.setUserAgent("Pinger");
        session.setMethod("POST");
        session.setPostData("x=1");
        CrawlResult ping = api.ping(site.url("/ping"), session);
        assertEquals(200, ping.getHttpStatus());
        assertEquals("POST Pinger x=1", lastPing);
        session.setMethod("GET");
        session.setPostData(null);
        api.ping(site.url("/ping"), session);
        // With GET and no post data the body is empty, which leaves the trailing space.
        assertEquals("GET Pinger ", lastPing);
    }

    static CrawlParams params(String rules) {
        // The message type TEST_CRAWL, the rules, site id 7 and the /p1 URL are the values the
        // queue test reads back.
        return new CrawlParams(5L, 6L, "TEST_CRAWL", rules, false, null, "UTF-8", 3, null, 1, 10, 30,
                site.url("/p1"), 7L, 0, null, null, true, "test", null, 1, null, null);
    }

    @Test
    void crawlsAreQueued() throws Exception {
        // Messages of type TEST_CRAWL, the type params() uses, land in QUEUED.
        ctx.getMessageQueue().register("TEST_CRAWL", new MessageQueueTest.Recorder(QUEUED));
        api.saveCrawl(params(null));
        CrawlParams saved = (CrawlParams) QUEUED.poll(10, TimeUnit.SECONDS);
        // A saved crawl is queued with state 0.
        assertEquals(0, saved.getState());

        // Empty rules queue nothing, so the first message is the RULES crawl and the last poll
        // finds none.
        api.crawl(params(""));
        api.crawl(params(RULES));
        CrawlParams crawl = (CrawlParams) QUEUED.poll(10, TimeUnit.SECONDS);
        assertEquals(RULES, crawl.getRules());
        assertEquals(Long.valueOf(7L), crawl.getSiteId());
        assertEquals(site.url("/p1"), crawl.getUrl());
        assertNull(QUEUED.poll(1, TimeUnit.SECONDS));
    }
}
