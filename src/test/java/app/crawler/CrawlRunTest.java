package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.crawler.model.Crawler_PluginTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The crawl run through the context: a site's crawl as its schedule starts it (pages served on 127.0.0.1, the
 * callback served by the test), the retry of a failed fetch, and the crawl-data message.
 */
class CrawlRunTest {

    /**
     * One context is shared by every test. The callback property set in site() is cleared after
     * each test.
     */
    static final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    final LocalSite web;

    /** The form posts that reached the callback. */
    final BlockingQueue<Map<String, String>> callbacks = new LinkedBlockingQueue<Map<String, String>>();

    /**
     * JUnit makes a new instance for each test, so each test gets its own local site, stopped in
     * stop().
     */
    CrawlRunTest() throws Exception {
        web = new LocalSite().handle("/callback", callbackTo(callbacks));
    }

    /** Answers "OK" and queues each form post that carries a crawl result. */
    static HttpHandler callbackTo(BlockingQueue<Map<String, String>> callbacks) {
        return ex -> {
            Map<String, String> form = new HashMap<String, String>();
            try {
                for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    // A limit of 2 keeps any "=" inside the value. A field without "=" gets an
                    // empty value.
                    String[] kv = field.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            } catch (IllegalArgumentException e) {
                // URLDecoder throws on a bad percent escape. The whole form is then dropped, so a
                // half-read form is never queued.
                form.clear();
            }
            // Posts without crawlUrl still get OK but are not recorded.
            if (form.containsKey("crawlUrl")) {
                callbacks.add(form);
            }
            LocalSite.send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        };
    }

    @AfterEach
    void stop() {
        web.stop();
        // Cleared so that later crawls do not post to a site that is already stopped.
        ctx.getSystemConfig().setProperty("system.property.callback", "");
    }

    /** A site with a looping title rule and a next-link variable, crawling automatically. */
    Crawler_SiteTable site(String name, String start) {
        // Set before the site is made, so its crawl posts results to this test's callback.
        ctx.getSystemConfig().setProperty("system.property.callback", web.url("/callback"));
        Crawler_SiteTable site = LocalSite.newSite(name, web.url(start));
        Long verId = ctx.getDataRulesVerDao().getOrCreateDefault(site.getId()).getId();
        rule(verId, "title", "1", "li", null, 0);
        // abs:href with index 1 gives the next link as an absolute URL, after the title rule at
        // index 0.
        rule(verId, RuleExtractor.NEXT_LINK, "2", "a.next", "abs:href", 1);
        return ctx.getSiteDao().findById(site.getId());
    }

    static void rule(Long verId, String name, String labelType, String css, String attr, int index) {
        Crawler_DataRulesTable rule = new Crawler_DataRulesTable();
        rule.setRulesVerId(verId);
        rule.setName(name);
        rule.setLabelType(labelType);
        rule.setSearchMode("csspath");
        rule.setSelectExpress(css);
        rule.setSelectAttr(attr);
        rule.setIsLoop("true");
        rule.setIndex(index);
        ctx.getDataRulesRepository().saveRule(rule);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 polls 100 ms apart, about 20 seconds. The final check runs once more, so a
        // condition met on the last poll still passes.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), "not done in time");
    }

    int pending(Long siteId) {
        List<?> rows = ctx.getCrawlDataApi().listPendingData(siteId, 0, 100);
        // No rows is read as 0.
        return rows == null ? 0 : rows.size();
    }

    static Map<String, String> callback(BlockingQueue<Map<String, String>> callbacks) throws InterruptedException {
        // Waits up to 20 seconds. A null result means no callback arrived.
        Map<String, String> form = callbacks.poll(20, TimeUnit.SECONDS);
        assertNotNull(form, "no callback");
        return form;
    }

    /** Crawls the site's page of li items by a rule "v" on them, set up further by the test; the data stored. */
    String crawlItems(Crawler_SiteTable site, String html, Consumer<Crawler_DataRulesTable> setup, int records)
            throws Exception {
        web.page("/items", html);
        Crawler_DataRulesTable rule = new Crawler_DataRulesTable();
        rule.setRulesVerId(ctx.getDataRulesVerDao().getOrCreateDefault(site.getId()).getId());
        rule.setName("v");
        rule.setLabelType("1");
        rule.setSearchMode("csspath");
        rule.setSelectExpress("li");
        setup.accept(rule);
        ctx.getDataRulesRepository().saveRule(rule);
        ctx.getSiteCrawlService().startCrawl(ctx.getSiteDao().findById(site.getId()), null);
        // Waits for this exact record count. A crawl that stores more than expected times out
        // here.
        await(() -> pending(site.getId()) == records);
        return data(site.getId());
    }

    /** The data of the site's stored records, one after the other. */
    static String data(Long siteId) {
        StringBuilder data = new StringBuilder();
        List<?> rows = ctx.getCrawlDataApi().listPendingData(siteId, 0, 100);
        for (Object row : rows == null ? List.of() : rows) {
            data.append(((Crawler_CrawlDataTable) row).getData().getValue());
        }
        return data.toString();
    }

    @Test
    void aLoopingSiteStoresEveryItemOfAPage() throws Exception {
        Crawler_SiteTable site = ctx.getSiteDao().insertSite("Loop", web.url("/items"), 1, null, false, null, false,
                null, null, null, false, null, null, false, null, 0);
        // Three li items give three stored records.
        assertTrue(crawlItems(site, "<li>One</li><li>Two</li><li>Three</li>", rule -> { }, 3).contains("Three"));
    }

    @Test
    void aRuleConvertsTheEncodingOfItsValues() throws Exception {
        String data = crawlItems(LocalSite.newSite("Convert", web.url("/items")), "<li>a%20b</li>", rule -> {
            rule.setIsConvertEncoding("true");
            // "a%20b" is stored URL-decoded as "a b".
            rule.setConvertEncode(new String[] {"urlDecoder"});
        }, 1);
        assertTrue(data.contains("\"a b\""), data);
    }

    @Test
    void aDownloadRuleSavesTheFilesOfItsValues() throws Exception {
        web.page("/f/a.txt", "text/plain", "A".getBytes(StandardCharsets.UTF_8));
        Crawler_SiteTable site = LocalSite.newSite("Download", web.url("/items"));
        Crawler_PluginTable plugin = new Crawler_PluginTable();
        plugin.setMainclass(FileSaveTest.StoringPlugin.class.getName());
        ctx.getDao().saveOrUpdate(plugin);
        Long settingId = ctx.getPluginDao().createPluginConfig(new PluginCreateRequest(plugin.getId(), "store", null,
                null, null, site.getId()));
        String data = crawlItems(site, "<li><img src=\"f/a.txt\"></li>", rule -> {
            rule.setSelectType("html");
            rule.setIsDownload("true");
            rule.setFileSavePluginId(settingId);
            // The group picks the src "f/a.txt". Resolved against /items, this is the file served
            // at /f/a.txt, and it is saved under the "run" sub dir.
            rule.setFileSavePluginRegex("src=\"([^\"]+)\"");
            rule.setFileSaveSubDir("run");
        }, 1);
        // The stored value holds the saved path, and the file store holds the fetched bytes.
        assertTrue(data.contains("/run/a.txt"), data);
        assertEquals("A", new String(ctx.getFileStore().readBytes("/run/a.txt"), StandardCharsets.UTF_8));
    }

    @Test
    void siteCrawlFollowsLinksStoresOnceLogsAndCallsBack() throws Exception {
        web.page("/start", "<ul><li>One</li><li>Two</li></ul><a class='next' href='/p2'>next</a>")
                .page("/p2", "<ul><li>Three</li><li>Four</li></ul>");
        Crawler_SiteTable site = site("Run", "/start");
        ctx.getSiteCrawlService().startCrawl(site, null);

        // Two items on each of the two pages gives 4 records.
        await(() -> pending(site.getId()) == 4);
        // One callback per page, with the start page first.
        Map<String, String> first = callback(callbacks);
        assertEquals(web.url("/start"), first.get("crawlUrl"));
        assertTrue(first.get("crawlData").contains("One"));
        assertEquals("false", first.get("isError"));
        assertTrue(callback(callbacks).get("crawlData").contains("Three"));
        assertTrue(ctx.getSiteUrlStore().findByUrl(site.getId(), web.url("/p2")) != null);

        List<Long> logs = ctx.getDao().findByQuery("select id from " + Crawler_CrawlDataLogTable.class.getName()
                + " where siteId==" + site.getId() + " && taskName=='CRAWL'");
        // One crawl makes exactly one CRAWL log, and the counters are keyed by that log's id or by
        // the site id.
        assertEquals(1, logs.size());
        assertEquals(4, ctx.getCounterStore().getCount(StatisticType.FD.name(), logs.get(0).toString()));
        assertEquals(4, ctx.getCounterStore().getCount(StatisticType.CD.name(), site.getId().toString()));
        assertEquals(1, ctx.getCounterStore().getCount(LogTarget.OUT.name(), logs.get(0).toString()));

        // A second crawl fetches the start page and calls back again. After a 500 ms pause there
        // are still 4 records, so the same items are not stored twice.
        ctx.getSiteCrawlService().startCrawl(ctx.getSiteDao().findById(site.getId()), null);
        assertEquals(web.url("/start"), callback(callbacks).get("crawlUrl"));
        Thread.sleep(500);
        assertEquals(4, pending(site.getId()));
        await(() -> ctx.getCrawlDataLogDao().findLog(logs.get(0)).getIsFinished());
    }

    @Test
    void failedFetchIsRetriedThenRecorded() throws Exception {
        AtomicInteger flaky = new AtomicInteger();
        AtomicInteger broken = new AtomicInteger();
        // The first fetch gets 500 and the second 200. One record after exactly two fetches shows
        // one retry.
        web.handle("/flaky", ex -> LocalSite.send(ex, flaky.incrementAndGet() == 1 ? 500 : 200,
                "text/html", "<li>Back</li>".getBytes(StandardCharsets.UTF_8)))
                .handle("/broken", ex -> {
                    broken.incrementAndGet();
                    LocalSite.send(ex, 404, "text/html", new byte[0]);
                });
        Crawler_SiteTable back = site("Flaky", "/flaky");
        ctx.getCrawlQueue().submitCrawl(back.getId(), null, null);
        await(() -> pending(back.getId()) == 1);
        assertEquals(2, flaky.get());

        Crawler_SiteTable gone = site("Broken", "/broken");
        ctx.getCrawlQueue().submitCrawl(gone.getId(), null, null);
        // A 404 page is fetched exactly retryCount times.
        await(() -> broken.get() == ctx.getRetryCount());
        Long logId = ctx.getDao().<Long>findByQuery("select id from " + Crawler_CrawlDataLogTable.class.getName()
                + " where siteId==" + gone.getId()).get(0);
        await(() -> ctx.getCounterStore().getCount(LogTarget.ERRS.name(), logId.toString()) == 1);
        // The pause gives any further retry time to show up before the count is checked again.
        Thread.sleep(500);
        assertEquals(ctx.getRetryCount(), broken.get());
        new CronScheduleRunner.LogCheckTask(ctx).execute(null);
        assertTrue(ctx.getCrawlDataLogDao().findLog(logId).getIsFinished());
    }

    /** The log check while the spider step waits for its retry, before the start page is queued again. */
    @Test
    void theCrawlLogStaysOpenUntilItsStartPageIsQueued() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        web.handle("/later", ex -> LocalSite.send(ex, fetches.incrementAndGet() == 1 ? 500 : 200, "text/html",
                "<li>Late</li>".getBytes(StandardCharsets.UTF_8)));
        Crawler_SiteTable site = site("Later", "/later");
        BlockingQueue<CrawlerInfo> taken = new LinkedBlockingQueue<CrawlerInfo>();
        // register returns the handler it replaces. The test runs each message itself and restores
        // the handler in finally so later tests crawl again.
        AbstractTask handler = ctx.getMessageQueue().register(ActionType.CRAWL_SITE.name(),
                new MessageQueueTest.Recorder(taken));
        CronScheduleRunner.LogCheckTask check = new CronScheduleRunner.LogCheckTask(ctx);
        try {
            ctx.getCrawlQueue().submitCrawl(site.getId(), null, null);
            handler.execute(taken.poll(20, TimeUnit.SECONDS));
            handler.execute(taken.poll(20, TimeUnit.SECONDS));
            CrawlerInfo retry = taken.poll(20, TimeUnit.SECONDS);
            // The retry is held back here, so the log must stay open even though no page is in
            // flight.
            check.execute(null);
            assertFalse(ctx.getCrawlDataLogDao().findLog(((CrawlParams) retry).getTaskId()).getIsFinished());
            handler.execute(retry);
            handler.execute(taken.poll(20, TimeUnit.SECONDS));
            check.execute(null);
            Crawler_CrawlDataLogTable log = ctx.getCrawlDataLogDao().findLog(((CrawlParams) retry).getTaskId());
            assertTrue(log.getIsFinished());
            // After the retried fetch and the following step, the log finishes with the one "Late"
            // record.
            assertEquals(1, log.getDataCount());
        } finally {
            ctx.getMessageQueue().register(ActionType.CRAWL_SITE.name(), handler);
        }
    }

    @Test
    void crawlDataMessageQueuesTheUrlWithItsCounts() throws Exception {
        Crawler_SiteTable site = site("Message", "/m");
        Long logId = ctx.getCrawlDataLogDao().addTask(site.getId(), "CRAWL", site.getQueueName(), false);
        BlockingQueue<CrawlerInfo> taken = new LinkedBlockingQueue<CrawlerInfo>();
        // The recorder takes the crawl request in place of the spider, which is restored in
        // finally.
        AbstractTask spider = ctx.getMessageQueue().register(ActionType.CRAWL_URL.name(),
                new MessageQueueTest.Recorder(taken));
        try {
            ctx.getTaskQueue().enqueueCrawlData(site.getId(), 9L, web.url("/m"), web.url("/m"), false, false, null, 1,
                    null, logId, 0, 1, 0, 0, 0, 0, 0);
            CrawlRequest request = (CrawlRequest) taken.poll(20, TimeUnit.SECONDS);
            assertEquals(web.url("/m"), request.getCrawlUrl());
            assertEquals(site.getId(), request.getSiteId());
            assertEquals(logId, request.getCrawlDataLogId());
            await(() -> ctx.getCounterStore().getCount(LogTarget.OUT.name(), logId.toString()) == 1);
            // IN and OUT each reach 1, while RUN stays 0 because the recorder only holds the
            // request.
            assertEquals(1, ctx.getCounterStore().getCount(LogTarget.IN.name(), logId.toString()));
            assertEquals(0, ctx.getCounterStore().getCount(LogTarget.RUN.name(), logId.toString()));
        } finally {
            ctx.getMessageQueue().register(ActionType.CRAWL_URL.name(), spider);
        }
        Map<String, String> params = new HashMap<String, String>();
        // Site -1 matches no site, and the numeric fields are set to 0. execute must throw
        // EntityNotFoundException.
        params.put("siteId", "-1");
        for (String key : new String[] {"delay", "exceptionTimes", "retryTimes", "spiderDepth"}) {
            params.put(key, "0");
        }
        CrawlDataMessage missing = CrawlDataMessage.builder().setActionType(ActionType.CRAWL_DATA).setParams(params)
                .build();
        assertThrows(EntityNotFoundException.class, () -> ctx.getTaskQueue().execute(missing));
    }

    /** A logs in on its start page, B through its rule version's initial page; both crawl at once. */
    @Test
    void loginSitesCrawledTogetherSendTheirOwnSessionCookies() throws Exception {
        Map<String, String> sent = new ConcurrentHashMap<String, String>();
        for (String s : new String[] {"a", "b"}) {
            web.handle("/" + s + "/login", ex -> {
                // Each login page sets its own sid cookie. Each member page records the Cookie
                // header it was sent.
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + s + "; Path=/");
                LocalSite.send(ex, 200, "text/html", ("<li>in</li><a class='next' href='/" + s + "/member'>m</a>")
                        .getBytes(StandardCharsets.UTF_8));
            }).handle("/" + s + "/member", ex -> {
                // ConcurrentHashMap takes no null values, so a missing header is stored as "null".
                sent.put(s, String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                LocalSite.send(ex, 200, "text/html", "<li>member</li>".getBytes(StandardCharsets.UTF_8));
            });
        }
        Crawler_SiteTable a = site("Login A", "/a/login");
        Crawler_SiteTable b = site("Login B", "/b/member");
        Crawler_DataRulesVerTable version = ctx.getDataRulesVerDao().getOrCreateDefault(b.getId());
        // B starts on its member page, but its rules version points at B's login page, so B's
        // cookie must come from there.
        version.setUrl(web.url("/b/login"));
        ctx.getDataRulesVerDao().update(version);
        ctx.getSiteCrawlService().startCrawl(a, null);
        ctx.getSiteCrawlService().startCrawl(b, null);
        // Both crawls run at once. Each member page must see only its own site's sid.
        await(() -> sent.size() == 2);
        assertEquals("sid=a", sent.get("a"));
        assertEquals("sid=b", sent.get("b"));
    }

    /** The minute log check leaves the crawl log open while a page is queued, and finishes it after the last. */
    @Test
    void theCrawlLogFinishesAfterItsLastPage() throws Exception {
        // The latch holds /slow for up to 30 seconds, so the second page is still in flight when
        // the log check runs.
        CountDownLatch slow = new CountDownLatch(1);
        web.page("/first", "<li>One</li><a class='next' href='/slow'>next</a>").handle("/slow", ex -> {
            try {
                slow.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            LocalSite.send(ex, 200, "text/html", "<li>Two</li>".getBytes(StandardCharsets.UTF_8));
        });
        Crawler_SiteTable site = site("Slow", "/first");
        ctx.getSiteCrawlService().startCrawl(site, null);
        // The first page's item is stored while /slow is held.
        await(() -> pending(site.getId()) == 1);
        Long logId = ctx.getDao().<Long>findByQuery("select id from " + Crawler_CrawlDataLogTable.class.getName()
                + " where siteId==" + site.getId() + " && taskName=='CRAWL'").get(0);
        CronScheduleRunner.LogCheckTask check = new CronScheduleRunner.LogCheckTask(ctx);
        check.execute(null);
        assertFalse(ctx.getCrawlDataLogDao().findLog(logId).getIsFinished());
        slow.countDown();
        await(() -> {
            check.execute(null);
            return ctx.getCrawlDataLogDao().findLog(logId).getIsFinished();
        });
        // The finished log covers both pages: one item each.
        assertEquals(2, pending(site.getId()));
    }
}
