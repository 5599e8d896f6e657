package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The crawl run through the context: a site's crawl as its schedule starts it (pages served on 127.0.0.1, the
 * callback served by the test), the retry of a failed fetch, and the crawl-data message.
 */
class CrawlRunTest {

    static final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    final LocalSite web;

    /** The form posts that reached the callback. */
    final BlockingQueue<Map<String, String>> callbacks = new LinkedBlockingQueue<Map<String, String>>();

    CrawlRunTest() throws Exception {
        web = new LocalSite().handle("/callback", callbackTo(callbacks));
    }

    /** Answers "OK" and queues each form post that carries a crawl result. */
    static HttpHandler callbackTo(BlockingQueue<Map<String, String>> callbacks) {
        return ex -> {
            Map<String, String> form = new HashMap<String, String>();
            try {
                for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = field.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            } catch (IllegalArgumentException e) {
                form.clear();
            }
            if (form.containsKey("crawlUrl")) {
                callbacks.add(form);
            }
            LocalSite.send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        };
    }

    @AfterEach
    void stop() {
        web.stop();
        ctx.getSystemConfig().setProperty("system.property.callback", "");
    }

    /** A site with a looping title rule and a next-link variable, crawling automatically. */
    Crawler_SiteTable site(String name, String start) {
        ctx.getSystemConfig().setProperty("system.property.callback", web.url("/callback"));
        Crawler_SiteTable site = LocalSite.newSite(name, web.url(start));
        Long verId = ctx.getDataRulesVerDao().getOrCreateDefault(site.getId()).getId();
        rule(verId, "title", "1", "li", null, 0);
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
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), "not done in time");
    }

    int pending(Long siteId) {
        List<?> rows = ctx.getCrawlDataApi().listPendingData(siteId, 0, 100);
        return rows == null ? 0 : rows.size();
    }

    static Map<String, String> callback(BlockingQueue<Map<String, String>> callbacks) throws InterruptedException {
        Map<String, String> form = callbacks.poll(20, TimeUnit.SECONDS);
        assertNotNull(form, "no callback");
        return form;
    }

    @Test
    void siteCrawlFollowsLinksStoresOnceLogsAndCallsBack() throws Exception {
        web.page("/start", "<ul><li>One</li><li>Two</li></ul><a class='next' href='/p2'>next</a>")
                .page("/p2", "<ul><li>Three</li><li>Four</li></ul>");
        Crawler_SiteTable site = site("Run", "/start");
        ctx.getSiteCrawlService().startCrawl(site, null);

        await(() -> pending(site.getId()) == 4);
        Map<String, String> first = callback(callbacks);
        assertEquals(web.url("/start"), first.get("crawlUrl"));
        assertTrue(first.get("crawlData").contains("One"));
        assertEquals("false", first.get("isError"));
        assertTrue(callback(callbacks).get("crawlData").contains("Three"));
        assertTrue(ctx.getSiteUrlStore().findByUrl(site.getId(), web.url("/p2")) != null);

        List<Long> logs = ctx.getDao().findByQuery("select id from " + Crawler_CrawlDataLogTable.class.getName()
                + " where siteId==" + site.getId() + " && taskName=='CRAWL'");
        assertEquals(1, logs.size());
        assertEquals(4, ctx.getCounterStore().getCount(StatisticType.FD.name(), logs.get(0).toString()));
        assertEquals(4, ctx.getCounterStore().getCount(StatisticType.CD.name(), site.getId().toString()));
        assertEquals(1, ctx.getCounterStore().getCount(LogTarget.OUT.name(), logs.get(0).toString()));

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
        await(() -> broken.get() == ctx.getRetryCount());
        Long logId = ctx.getDao().<Long>findByQuery("select id from " + Crawler_CrawlDataLogTable.class.getName()
                + " where siteId==" + gone.getId()).get(0);
        await(() -> ctx.getCounterStore().getCount(LogTarget.ERRS.name(), logId.toString()) == 1);
        Thread.sleep(500);
        assertEquals(ctx.getRetryCount(), broken.get());
    }

    @Test
    void crawlDataMessageQueuesTheUrlWithItsCounts() throws Exception {
        Crawler_SiteTable site = site("Message", "/m");
        Long logId = ctx.getCrawlDataLogDao().addTask(site.getId(), "CRAWL", site.getQueueName(), false);
        BlockingQueue<CrawlerInfo> taken = new LinkedBlockingQueue<CrawlerInfo>();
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
            assertEquals(1, ctx.getCounterStore().getCount(LogTarget.IN.name(), logId.toString()));
            assertEquals(0, ctx.getCounterStore().getCount(LogTarget.RUN.name(), logId.toString()));
        } finally {
            ctx.getMessageQueue().register(ActionType.CRAWL_URL.name(), spider);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("siteId", "-1");
        for (String key : new String[] {"delay", "exceptionTimes", "retryTimes", "spiderDepth"}) {
            params.put(key, "0");
        }
        CrawlDataMessage missing = CrawlDataMessage.builder().setActionType(ActionType.CRAWL_DATA).setParams(params)
                .build();
        assertThrows(EntityNotFoundException.class, () -> ctx.getTaskQueue().execute(missing));
    }
}
