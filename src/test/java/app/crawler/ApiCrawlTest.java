package app.crawler;

import static app.crawler.CrawlRunTest.callback;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.plugin.bo.HttpCookieBo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Session cookies, the API crawl with paging, and the callback, through the context, against pages and a callback
 * served on 127.0.0.1.
 */
class ApiCrawlTest {

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    /**
     * Filled by the /callback handler, one map of posted fields per callback.
     */
    final BlockingQueue<Map<String, String>> callbacks = new LinkedBlockingQueue<Map<String, String>>();

    final AtomicInteger logins = new AtomicInteger();

    final AtomicInteger lists = new AtomicInteger();

    final LocalSite web;

    ApiCrawlTest() throws Exception {
        // Each hit on /login counts one login and sets sid=abc, so the count shows when cookies
        // were fetched again and when they came from the cache.
        web = new LocalSite().handle("/callback", CrawlRunTest.callbackTo(callbacks)).handle("/login", ex -> {
            logins.incrementAndGet();
            ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            LocalSite.send(ex, 200, "text/html", "<p>in</p>".getBytes(StandardCharsets.UTF_8));
        }).handle("/list", ex -> {
            // Counts fetches of the five-item list, showing that paging splits the records and
            // does not refetch the page.
            lists.incrementAndGet();
            LocalSite.send(ex, 200, "text/html",
                    "<li>One</li><li>Two</li><li>Three</li><li>Four</li><li>Five</li>".getBytes(StandardCharsets.UTF_8));
        });
    }

    @AfterEach
    void stop() {
        web.stop();
    }

    Long site(String name) {
        return LocalSite.newSite(name, web.url("/list")).getId();
    }

    /** The rule group of a site with one looping title rule (csspath "li"). */
    List<List<RuleBean>> titleRules(Long siteId) {
        CrawlRunTest.rule(ctx.getDataRulesVerDao().getOrCreateDefault(siteId).getId(), "title", "1", "li", null, 0);
        return ctx.getCrawlDataCache().getCrawlDataForm(ctx.getSiteDao().findById(siteId), null).getRuleGroups();
    }

    @Test
    void loginCookiesAreReplayedAndCachedPerForm() {
        Long requestId = ctx.getHttpRequestStore().createRequest("Api session", "UTF-8", null, "GET");
        Map<String, String> login = new HashMap<String, String>();
        login.put("httpRequestId", requestId.toString());
        login.put("url", web.url("/login"));
        // Logs in once, so logins becomes 1.
        List<HttpCookieBo> cookies = ctx.getCookieSource().fetchCookies(Collections.singletonList(login));
        assertEquals("sid", cookies.get(0).getName());
        assertEquals("abc", cookies.get(0).getValue());

        Long siteId = site("Cookies");
        Crawler_DataRulesVerTable version = ctx.getDataRulesVerDao().getOrCreateDefault(siteId);
        version.setUrl(web.url("/login"));
        version.setHttpRequestId(requestId);
        ctx.getDataRulesVerDao().update(version);
        // With -1 the cookies are fetched anew, so logins becomes 2.
        List<HttpCookieBo> cached = ctx.getCookieSource().queryCookies(siteId, -1);
        assertEquals("abc", cached.get(0).getValue());
        // With 0 the cached list instance itself comes back, and no login happens.
        assertSame(cached, ctx.getCookieSource().queryCookies(siteId, 0));
        assertEquals(2, logins.get());
        // With 1 the login runs again even though the cache holds cookies.
        ctx.getCookieSource().queryCookies(siteId, 1);
        assertEquals(3, logins.get());

        // Without an HTTP profile id the login still returns the cookie.
        login.remove("httpRequestId");
        assertEquals("abc", ctx.getCookieSource().fetchCookies(Collections.singletonList(login)).get(0).getValue());
    }

    @Test
    void apiCrawlPostsItsRecordsPageByPage() throws Exception {
        Long siteId = site("Paged");
        Long logId = ctx.getCrawlDataLogDao().addTask(siteId, "CRAWL", "default", false);
        CrawlConfig form = new CrawlConfig();
        form.setPages(titleRules(siteId));
        form.setPaging(true);
        // Two records per callback. The five items go out as One–Two, Three–Four, then Five, so
        // three callbacks arrive.
        form.setPageRule(2);
        form.setCallbackUrl(web.url("/callback"));
        ctx.getCacheManager().getCrawlDataCache().put("paged-form", form);

        CrawlParams param = new CrawlParams(null, logId, "API", null, false, null, null, null, null, 0, null, 0,
                web.url("/list"), siteId, 0, null, null, false, null, null, 0, null, null);
        param.setAppKey("paged-form");
        param.setLoadUrl(web.url("/list"));
        param.setIpType(web.url("/callback"));
        param.setCompareType(0);
        param.setGettedDataNum(1);
        param.setUrlId(logId);
        param.setDataRules(new ArrayList<List<RuleBean>>());
        ctx.getCookieSource().crawlData(param);

        Map<String, String> first = callback(callbacks);
        assertTrue(first.get("crawlData").contains("Two") && !first.get("crawlData").contains("Three"));
        // endPosition is "1" on a page that is not the last and "-1" on the last.
        assertEquals("1", first.get("endPosition"));
        Map<String, String> second = callback(callbacks);
        assertTrue(second.get("crawlData").contains("Four"));
        Map<String, String> last = callback(callbacks);
        assertTrue(last.get("crawlData").contains("Five"));
        assertEquals("-1", last.get("endPosition"));
        // All three callbacks come from one fetch of the list.
        assertEquals(1, lists.get());
    }

    @Test
    void callbackPostsTheRecordsDirectlyOrAfterAFailedHessianCall() throws Exception {
        FetchCallback page = new FetchCallback();
        page.setFinalUrl(web.url("/list"));
        RuleBean title = titleRules(site("Callback")).get(0).get(0);
        title.setValue("One");
        List<List<RuleBean>> records = Collections.singletonList(Collections.singletonList(title));
        // Both pickup modes must post the records exactly once each.
        for (int pickupMode = 0; pickupMode < 2; pickupMode++) {
            CrawlCallbackParams target = new CrawlCallbackParams();
            target.setCallbackUrl(web.url("/callback"));
            CrawlParams crawl = new CrawlParams(null, null, "API", null, false, null, null, null, null, 0, null, 0,
                    null, null, 0, null, null, false, null, null, 0, null, null);
            CrawlCallbackHandler.handleCrawlData(ctx, 7L, page, target, crawl, 3L, web.url("/"), web.url("/list"),
                    records, "1", null, web.url("/callback"), 1, true, null, false, 0, pickupMode, -1);
            Map<String, String> posted = callback(callbacks);
            assertEquals("false", posted.get("isError"));
            assertTrue(posted.get("crawlData").contains("One"));
            // The callback headers carry the rule's version id.
            assertEquals(title.getVersionId().toString(), target.getHeaders().get("rulesVerId"));
            // The row count of the crawl is set, not added up: it is 1 after each pass on a fresh
            // CrawlParams.
            assertEquals(1, crawl.getCountRows());
        }
        // No extra post arrives after the two expected ones.
        assertNull(callbacks.poll(300, TimeUnit.MILLISECONDS));
    }
}
