package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_ScheduleTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deploying crawled data to its targets: a form target served here on 127.0.0.1, a database target in an H2 server
 * started here, and a target that adds URLs to another site.
 */
class DeployTest {

    static final AppContext ctx = ConfigFactory.getInstance().getAppContext();
    static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Both start true so the first posts to /flaky and /refuse get a 500; the tests clear them
     * later.
     */
    static volatile boolean failing = true;
    static volatile boolean refusing = true;
    static LocalSite server;

    @BeforeAll
    static void serve() throws Exception {
        server = new LocalSite().handle("/", ex -> {
            // Each request is logged as "path?body"; count() matches on that prefix.
            posts.add(ex.getRequestURI().getPath() + "?" + new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            // && binds tighter than ||, so each flag applies only to its own path.
            int code = path.equals("/flaky") && failing || path.equals("/refuse") && refusing ? 500 : 200;
            LocalSite.send(ex, code, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        });
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static Long site(String name) {
        return LocalSite.newSite(name, "http://127.0.0.1/").getId();
    }

    static Crawler_DeployTable target(Long siteId, String path) {
        Crawler_DeployTable t = new Crawler_DeployTable();
        t.setSiteId(siteId);
        t.setName(path);
        t.setDeployUrl(server.url(path));
        t.setDeployParams("key=k");
        ctx.getDeployDao().insert(t);
        return t;
    }

    static Long data(Long siteId, String digest, String fields) {
        return ctx.getCrawlDataApi().createCrawlData(1L, fields, "http://127.0.0.1/p", digest, siteId, 0, new Date(),
                null, null, 0, 0).getId();
    }

    static int count(String path) {
        // The "?" keeps "/ok" from also counting a longer path such as "/okx".
        return (int) posts.stream().filter(p -> p.startsWith(path + "?")).count();
    }

    @Test
    void pendingDataIsPostedOnceAndReported() {
        Long siteId = site("Deploy");
        Long targetId = target(siteId, "/ok").getId();
        Long dataId = data(siteId, "d1", "[{\"name\":\"title\",\"value\":\"A b\"}]");
        data(siteId, "d2", "[{\"name\":\"title\",\"value\":\"C\"}]");
        CrawlTaskStore store = ctx.getTaskStore();
        store.addCrawlTask(0, siteId, null, null);
        // The second task finds nothing pending, so the two items are posted once each.
        store.addCrawlTask(0, siteId, null, null);
        assertEquals(2, count("/ok"));
        // Field values are form-encoded (a space becomes "+"), and the target's params are
        // appended after them.
        assertTrue(posts.contains("/ok?title=A+b&key=k"));
        assertNull(ctx.getCrawlDataApi().listPendingData(siteId, 0, 10));
        assertTrue(ctx.getCrawlDataApi().loadDetachedData(dataId).getDeployLog().startsWith(targetId + ":1:"));

        assertEquals("ok", store.queryStatus(-1L, targetId));
        assertTrue(store.queryResult(siteId, dataId).contains("/ok，<span style='color:#00FC00;'>success"));
        assertEquals("Crawl data -1 not found.", store.queryResult(siteId, -1L));
        // The status and result queries on the real item post once each: 2 + 2 = 4.
        assertEquals(4, count("/ok"));
    }

    @Test
    void crawledRecordsAreDeployedOnceAndARefusedOneOnTheRetrySchedule() throws Exception {
        server.page("/list", "<ul><li>One</li><li>Two</li></ul>");
        Crawler_SiteTable site = LocalSite.newSite("Crawled", server.url("/list"));
        CrawlRunTest.rule(ctx.getDataRulesVerDao().getOrCreateDefault(site.getId()).getId(), "title", "1", "li",
                null, 0);
        target(site.getId(), "/hook");
        target(site.getId(), "/refuse");
        ctx.getSiteCrawlService().startCrawl(site, null);
        // Waits until both crawled records have been refused once.
        CrawlRunTest.await(() -> count("/refuse") == 2);
        assertTrue(posts.contains("/hook?title=One&key=k") && posts.contains("/hook?title=Two&key=k"));

        refusing = false;
        CronScheduleService schedules = ctx.getScheduleDao();
        schedules.initDefaultTasks();
        // The task is looked up by its stored name as spelled. Its last run is moved two days back
        // so the runner sees it as due.
        schedules.updateLastRun(ctx.getDao().<Crawler_ScheduleTable>findByQuery("select from "
                + Crawler_ScheduleTable.class.getName() + " where taskName=='RETRY_DEPOLY'").get(0).getId(),
                DateUtil.daysFromNow(-2), -1L);
        new CronScheduleRunner(ctx).runTasks();
        // Only the two refused records are posted again: 2 + 2 = 4.
        assertEquals(4, count("/refuse"));
        ctx.getSiteCrawlService().startCrawl(ctx.getSiteDao().findById(site.getId()), null);
        // The second crawl yields the same records. The pause gives any deploy time to happen, and
        // none should.
        Thread.sleep(1000);
        assertEquals(2, count("/hook"));
        assertEquals(4, count("/refuse"));
    }

    @Test
    void failedTargetIsRetriedAloneUntilItSucceeds() {
        Long siteId = site("Flaky");
        target(siteId, "/good");
        target(siteId, "/flaky");
        data(siteId, "f1", "[{\"name\":\"title\",\"value\":\"F\"}]");
        ctx.getTaskStore().addCrawlTask(0, siteId, null, null);
        assertEquals(1, count("/good"));
        assertEquals(1, count("/flaky"));
        assertEquals(1, ctx.getDeployLogService().listDeployTables(0, 10).size());

        // This pass retries only the failed target; /good is not posted again.
        ctx.getTaskStore().setCrawlerState(0);
        assertEquals(2, count("/flaky"));
        assertEquals(1, ctx.getDeployLogService().listDeployTables(0, 10).size());
        failing = false;
        ctx.getTaskStore().setCrawlerState(0);
        assertEquals(3, count("/flaky"));
        assertEquals(1, count("/good"));
        // The deploy log list is null once no target is left failing.
        assertNull(ctx.getDeployLogService().listDeployTables(0, 10));
    }

    @Test
    void urlTargetAddsTheUrlToAnotherSite() {
        Long siteId = site("Links");
        Long otherId = site("Linked");
        Crawler_DeployTable t = target(siteId, "/unused");
        // Type "4" posts nothing: the field named by labelByURL is added as a URL to the site
        // otherId.
        t.setDeployType("4");
        t.setSiteIdByURL(otherId);
        t.setLabelByURL("link");
        ctx.getDeployDao().update(t);
        Long dataId = data(siteId, "l1", "[{\"name\":\"link\",\"value\":\"http://127.0.0.1/next\"}]");
        ctx.getTaskStore().saveTasks(dataId, "l1", ctx.getDeployDao().findDeployTargets(siteId, null), 9L);
        assertNotNull(ctx.getSiteUrlStore().findByUrl(otherId, "http://127.0.0.1/next"));
        assertEquals(0, count("/unused"));
    }

    @Test
    void databaseTargetGetsTheFieldsAsARow() throws Exception {
        // Port 0 picks a free port, and -ifNotExists lets the client create mem:target remotely.
        Server db = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        // This connection stays open for the whole test because H2 drops an in-memory database
        // when its last connection closes.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + db.getPort() + "/mem:target",
                "sa", "")) {
            conn.createStatement().execute("create table news (title varchar(99), link varchar(99))");
            Long siteId = site("Db");
            Crawler_DeployTable t = target(siteId, "/db");
            t.setDbType("h2");
            t.setDbHost("127.0.0.1");
            t.setDbPort(String.valueOf(db.getPort()));
            t.setDbName("mem:target");
            t.setDbUser("sa");
            t.setDbPassword("");
            // For a database target the params name the table.
            t.setDeployParams("news");
            ctx.getDeployDao().update(t);
            data(siteId, "b1", "[{\"name\":\"title\",\"value\":\"T\"},{\"name\":\"link\",\"value\":\"L\"}]");
            ctx.getTaskStore().addCrawlTask(0, siteId, null, null);
            ResultSet rows = conn.createStatement().executeQuery("select title, link from news");
            assertTrue(rows.next());
            assertEquals("T", rows.getString(1));
            assertEquals("L", rows.getString(2));
            assertTrue(ctx.getTaskStore().queryStatus(-1L, t.getId()).startsWith("H2"));
        } finally {
            db.stop();
        }
    }

    @Test
    void exportSettingsAreSavedOverAndReadThroughTheCache() {
        CrawlDataRepository rss = ctx.getCrawlDataRepository();
        rss.saveValues(5L, 1L, "rss", Map.of("title", "A"));
        assertEquals(Map.of("title", "A"), rss.getValueMap(5L, "rss"));
        rss.saveValues(5L, 1L, "rss", Map.of("title", "B", "link", "x"));
        assertEquals(Map.of("title", "B", "link", "x"), rss.getValueMap(5L, "rss"));
        // The second save replaces the first, leaving one row per key.
        assertEquals(2, rss.queryByType(5L, "rss").size());
    }
}
