package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evsaro.crawler.model.Crawler_CrawlBotTable;

/**
 * The spider pool between two peers: this server ("first", system.url) and a node, which are this same program
 * (RemoteServlet and the webapp's "works" page) on two local ports.
 */
class SpiderPoolTest {

    /**
     * Holds five hook bodies. add throws once it is full, so each test may post at most that many
     * without reading.
     */
    static final BlockingQueue<String> HOOKS = new ArrayBlockingQueue<String>(5);

    static final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    static Server server;

    static String first;

    static String node;

    static String systemUrl;

    @BeforeAll
    static void start() throws Exception {
        ServletContextHandler handler = new ServletContextHandler();
        // Lets DefaultServlet serve the webapp's pages, among them the "works" page the probes
        // read.
        handler.setResourceBase("src/main/webapp");
        handler.addServlet(RemoteServlet.class, "/_ah/remote/*");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // One line per request: the User-Agent, a space, then the raw body, so a test can
                // check both at once.
                HOOKS.add(req.getHeader("User-Agent") + " " + new String(req.getInputStream().readAllBytes()));
            }
        }), "/hook");
        handler.addServlet(DefaultServlet.class, "/");
        server = LocalSite.jetty(handler);
        // A second connector gives the node its own port on the same server. It is started on its
        // own.
        ServerConnector second = new ServerConnector(server);
        second.setHost("127.0.0.1");
        server.addConnector(second);
        second.start();
        // Connector 0 is this server and 1 is the node. The trailing slash lets paths such as
        // "_ah/remote/API202" be appended directly.
        first = LocalSite.address(server, 0) + "/";
        node = LocalSite.address(server, 1) + "/";
        // The old system.url is kept so stop can restore it.
        systemUrl = ctx.getSystemConfig().getUrl();
        ctx.getSystemConfig().setProperty("system.url", first);
    }

    @AfterAll
    static void stop() throws Exception {
        ctx.getSystemConfig().setProperty("system.url", systemUrl);
        server.stop();
    }

    @BeforeEach
    void noBots() {
        // Every test starts with no bots, both in the store and in the in-memory pool.
        ctx.getDao().deleteByQuery("select from " + Crawler_CrawlBotTable.class.getName());
        ctx.getSpiderPool().clearPool();
    }

    CrawlerAdminApi adminApi(String url) {
        return new RpcClientFactory(ctx).createProxy(CrawlerAdminApi.class, url + "_ah/remote/API202", null);
    }

    @Test
    void adminApiAnswersOverHessian() {
        CrawlerAdminApi api = adminApi(node);
        assertEquals("OK", api.healthCheck());
        assertTrue(api.isEnabled());
        ctx.getCounterStore().increment(2, StatisticType.FURLF.name());
        int failures = ctx.getCounterStore().getCount(StatisticType.FURLF.name(), null);
        assertTrue(api.getCrawlStatsJson().contains("\"crawlUrlFailureCount\":" + failures));
        assertEquals("java", api.getDeployInfo().get("env"));
        assertEquals("1.0", api.getDeployInfo().get("version"));
        assertTrue(api.setConfig("spider.test.key", "v1"));
        assertEquals("v1", ctx.getConfigStore().getConfig("spider.test.key"));
    }

    @Test
    void nodeIsRegisteredListedReadAndRemovedOnBothSides() {
        SpiderService spiders = new SpiderService(ctx);
        ctx.getSystemConfig().setProperty("system.property.id", "key1");
        // Given without its trailing slash, the node is still counted below under the URL with
        // one.
        Long id = spiders.create(null, node.substring(0, node.length() - 1), "node", 5, ctx.getRpcAuth());
        assertEquals(1, spiders.count(null, node));
        assertEquals(1, spiders.count(null, first), "the node keeps this server as its bot");
        assertTrue(spiders.query(null).contains(node));
        assertFalse(spiders.query(null).contains(first), "only spider pools are listed");
        assertTrue(spiders.query(null, node, 0, 10).contains("\"key\":\"key1\""));
        assertTrue(spiders.getSpiderStatusBo(node, ctx.getRpcAuth()).contains("crawlUrlCount"));
        assertTrue(ctx.getBotDao().updateCallbackUrl(node), "pushes this server's callback URL to the node");
        assertEquals(ctx.getHost(), ctx.getSystemConfig().getProperty("system.property.callback"));
        // Registering the same node a second time is refused with EntityNotFoundException.
        assertThrows(EntityNotFoundException.class, () -> spiders.create(null, node, "again", 5, ctx.getRpcAuth()));

        ctx.getSystemConfig().setProperty("system.property.id", "key2");
        assertTrue(spiders.update(null, id, node, "node", 7, ctx.getRpcAuth()));
        Crawler_CrawlBotTable bot = ctx.getBotDao().getBot(id);
        assertEquals("key2", bot.getKey());
        assertEquals(7, bot.getRate());

        assertTrue(spiders.remove(null, id));
        assertEquals(0, spiders.count(null, node));
        assertEquals(0, spiders.count(null, first));
    }

    @Test
    void nodeLimitBadUrlProbeAndRecount() {
        SpiderService spiders = new SpiderService(ctx);
        // A bot at port 1, which these tests treat as a node that is down.
        ctx.getBotDao().saveBot(null, "http://127.0.0.1:1/", 1, null, null, null, null, true);
        int sites = ctx.getCounterStore().getCount(StatisticType.CS.name(), null);
        assertTrue(spiders.statistic(null));
        assertEquals(1, ctx.getCounterStore().getCount(StatisticType.CB.name(), null));
        assertEquals(sites, ctx.getCounterStore().getCount(StatisticType.CS.name(), null));
        String max = ctx.getSystemConfig().getProperty("spider.maxNum");
        // One bot already exists, so a limit of one refuses the next create. The old value is
        // restored even if the assertion fails.
        ctx.getSystemConfig().setProperty("spider.maxNum", "1");
        try {
            assertThrows(PermissionException.class, () -> spiders.create(null, node, "node", 5, "k"));
        } finally {
            ctx.getSystemConfig().setProperty("spider.maxNum", max);
        }
        // A URL that is not http is refused.
        assertThrows(EntityNotFoundException.class, () -> spiders.create(null, "ftp://x/", "node", 5, "k"));
        // "_ah/" is not the works page, so the probe fails. The node's root passes.
        assertThrows(SpiderNotWorkingException.class, () -> ctx.getBotDao().checkWorks(node + "_ah/"));
        ctx.getBotDao().checkWorks(node);
    }

    @Test
    void aNodeThatIsDownIsRemovedAndAKeyNotRegisteredIsNotReportedRemoved() {
        Long id = ctx.getBotDao().saveBot(null, "http://127.0.0.1:1/", 1, null, null, null, null, true);
        assertTrue(new SpiderService(ctx).remove(null, id));
        assertEquals(0, ctx.getBotDao().countAll());
        assertFalse(ctx.getBotDao().removeByUrl("http://127.0.0.1:1/"));
        // The node answers code -1 for a URL it does not have registered.
        assertEquals(-1, adminApi(node).removeSpider("http://127.0.0.1:1/").get("code"));
    }

    @Test
    void crawlerIsSharedWithTheShareServerAndUnshared() {
        SpiderService spiders = new SpiderService(ctx);
        // The node acts as the share server.
        ctx.getSystemConfig().setProperty("spider.share.url", node);
        assertTrue(spiders.shareSpider(null));
        assertEquals("true", ctx.getConfigStore().getConfig("system.property.share"));
        assertTrue(spiders.query(null).contains(first), "the share server lists this crawler");
        assertEquals("CRAWLER", spiders.readInfo(null).get("project"));

        assertTrue(spiders.removeShareSpider(null));
        assertNull(ctx.getConfigStore().getConfig("system.property.share"));
        assertTrue(ctx.getBotDao().listAll().stream().anyMatch(b -> "Invalid".equals(b.getStatus())));
    }

    @Test
    void statsReportIsPostedWithTheUserAgent() throws Exception {
        new StatsReporter(ctx).sendWebhook(1L, node + "hook", new Date(), 3, null, 1, 2, 0, 0);
        // Waits up to ten seconds for the post. If none arrives, null fails the check below.
        String hook = HOOKS.poll(10, TimeUnit.SECONDS);
        assertTrue(hook.startsWith(ctx.getSystemConfig().getHttpRequestUserAgent() + " finishDate="), hook);
        // The body is form-encoded from the arguments: 3 data, 1 queued in, 2 queued out.
        assertTrue(hook.contains("&dataCount=3&urlQueueIn=1&urlQueueOut=2"), hook);
    }

    @Test
    void poolHandsOutEachBotOnceAndDropsARemovedOne() {
        CrawlBotDao bots = ctx.getBotDao();
        for (int i = 1; i <= 3; i++) {
            bots.saveBot(null, "http://127.0.0.1:1/" + i + "/", 1, null, null, "k" + i, null, true);
        }
        // Three bots are stored but the pool holds two, so listSpiders returns a subset.
        ctx.getSystemConfig().setProperty("system.property.pool.size", "2");
        List<PoolEntry> pool = bots.listSpiders();
        assertEquals(2, pool.size());
        assertEquals(urls(pool), urls(bots.listSpiders()), "a loaded pool hands out the same bots");

        String removed = pool.get(0).getUrl();
        bots.removeByUrl(removed);
        // Reloading after a removal fills the pool from the bots that remain. Two remain, and none
        // is handed out twice.
        List<String> after = urls(ctx.getSpiderPool().loadPool());
        assertEquals(2, after.size());
        assertFalse(after.contains(removed));
        assertEquals(2, after.stream().distinct().count(), "a busy bot is not handed out twice");
        assertEquals(2, bots.countAll());
        assertTrue(bots.hasSpiders());
        ctx.getSystemConfig().removeProperty("system.property.pool.size");
    }

    static List<String> urls(List<PoolEntry> pool) {
        // Sorted, so pools compare regardless of the order they are handed out in.
        return pool.stream().map(PoolEntry::getUrl).sorted().toList();
    }
}
