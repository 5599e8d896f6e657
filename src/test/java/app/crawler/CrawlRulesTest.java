package app.crawler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_PluginTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.evsaro.plugin.UrlFetchPlugin;
import com.evsaro.plugin.bo.UrlFetchPluginBo;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules service through the context and the task form through TaskSaveServlet, on a page served on 127.0.0.1.
 */
class CrawlRulesTest {

    /**
     * Neither rule names a search mode. The href "/next" is expected back as an absolute URL on
     * the local site.
     */
    static final String RULES = "[{\"name\":\"title\",\"selectExpress\":\"h1\"},"
            + "{\"name\":\"link\",\"selectExpress\":\"a\",\"selectAttr\":\"href\"}]";

    static LocalSite site;

    static Server server;

    static String page;

    static String save;

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    final CrawlRulesApi api = ctx.getCrawlRulesApi();

    @BeforeAll
    static void start() throws Exception {
        // One site serves the whole class. Single tests add paths to it, such as /hook and /list.
        site = new LocalSite().page("/news", "<h1>Hello</h1><a href='/next'>more</a>");
        page = site.url("/news");
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(TaskSaveServlet.class, "/api/task/save");
        // The task form is reached over HTTP, so parameter parsing and error statuses go through
        // TaskSaveServlet itself.
        server = LocalSite.jetty(handler);
        save = LocalSite.address(server, 0) + "/api/task/save";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        site.stop();
    }

    /** The JSON answer of the task form, or the HTTP status when it fails. */
    static Object post(String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(save).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(UTF_8));
        // A failure comes back as an Integer status, which lets a test compare it with 500
        // directly.
        if (c.getResponseCode() != 200) {
            return c.getResponseCode();
        }
        // Gson reads a JSON number in a Map as a Double, such as "5.0". Ids parsed with
        // Long.valueOf(toString()) therefore rely on the servlet sending them as strings.
        return new Gson().fromJson(new String(c.getInputStream().readAllBytes(), UTF_8), Map.class);
    }

    static String form(String url, String rules) {
        return "url=" + URLEncoder.encode(url, UTF_8) + "&rulesJson=" + URLEncoder.encode(rules, UTF_8);
    }

    /**
     * Rules are read straight from the repository as "name:selectExpress". The List.of comparisons
     * also check their order.
     */
    List<String> rules(Object siteId, Object verId) {
        List<String> names = new ArrayList<String>();
        for (Crawler_DataRulesTable rule : ctx.getDataRulesRepository().findRulesByVersion(Long.valueOf(
                siteId.toString()), Long.valueOf(verId.toString()))) {
            names.add(rule.getName() + ":" + rule.getSelectExpress());
        }
        return names;
    }

    Map<String, String> newSite(String rules) {
        ImportParams params = new ImportParams(page, null, null, rules, null, null, null, false, null, null, null,
                null, true, 0);
        params.setDelay(1);
        return api.createSite(params, new DbConnectionConfig());
    }

    @Test
    void theTaskFormCreatesASiteAndThenUpdatesIt() throws IOException {
        Map<?, ?> made = (Map<?, ?>) post(form(page, RULES)
                + "&cronDate=2099-01-01&cronTime=01:00&dbType=h2&deployName=out");
        // A post without siteId makes a new site, a rules version and a schedule. Their ids come
        // back for the update.
        assertEquals("true", made.get("isNew"));
        Object siteId = made.get("siteId");
        Object verId = made.get("rulesVerId");
        assertEquals(List.of("title:h1", "link:a"), rules(siteId, verId));
        assertEquals("01:00", ctx.getScheduleDao().getCronInfo(Long.valueOf(siteId.toString())).get("cronTime"));
        assertEquals("out", ctx.getDeployDao().findByRulesVerId(Long.valueOf(verId.toString())).get(0).getName());

        Map<?, ?> updated = (Map<?, ?>) post(form(page, "[{\"name\":\"title\",\"selectExpress\":\"h2\"}]")
                + "&siteId=" + siteId + "&rulesVerId=" + verId + "&cronId=" + made.get("cronId")
                + "&cronDate=2099-01-01&cronTime=02:00");
        // The same siteId, rulesVerId and cronId update in place. The rule set is replaced rather
        // than merged, so "link" is gone under the same version id.
        assertEquals("false", updated.get("isNew"));
        assertEquals(List.of("title:h2"), rules(siteId, verId));
        assertEquals("02:00", ctx.getScheduleDao().getCronInfo(Long.valueOf(siteId.toString())).get("cronTime"));
    }

    @Test
    void aSitesWebhookGetsItsCountsWhenItsCrawlFinishesAndARefusedSendIsAFailure() throws Exception {
        List<String> hooks = Collections.synchronizedList(new ArrayList<String>());
        site.handle("/hook", ex -> {
            hooks.add(ex.getRequestURI().getPath() + "?" + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            LocalSite.send(ex, ex.getRequestURI().getPath().endsWith("refuse") ? 500 : 200, "text/plain", new byte[0]);
        });
        List<Long> ids = new ArrayList<Long>();
        // Three sites: one whose hook answers 200, one whose hook answers 500, and one with no
        // webhook. Only the first two may reach /hook.
        for (String hook : new String[] {"/hook/ok", "/hook/refuse", ""}) {
            Map<?, ?> made = (Map<?, ?>) post(form(page, RULES) + (hook.isEmpty() ? "" : "&webhooks=" + site.url(hook)));
            Long id = Long.valueOf(made.get("siteId").toString());
            ids.add(id);
            ctx.getSiteCrawlService().startCrawl(ctx.getSiteDao().findById(id), null);
            // Each crawl has stored at least one record before the next site is made.
            CrawlRunTest.await(() -> ctx.getCrawlDataApi().listPendingData(id, 0, 9) != null);
        }
        // The statistics are looked up by the day in the system time zone.
        String today = DateUtil.formatDateInZone(new Date(), "yyyy-MM-dd", ctx.getSystemConfig().getTimeZone());
        CronScheduleRunner.LogCheckTask check = new CronScheduleRunner.LogCheckTask(ctx);
        // The log check runs again on each poll, because a crawl may still be open at the first
        // run.
        CrawlRunTest.await(() -> {
            check.execute(null);
            return ctx.getStatisticsApi().hasStatistic("WEBHOOKS_FAILS", today, ids.get(1))
                    && ctx.getStatisticsApi().hasStatistic("WEBHOOKS_SUCCEEDS", today, ids.get(0));
        });
        assertEquals(2, hooks.size());
        // The hook body is a form. The single h1 page yields one record, so dataCount is 1 between
        // other fields.
        assertTrue(hooks.stream().anyMatch(h -> h.startsWith("/hook/ok?") && h.contains("&dataCount=1&")));
    }

    @Test
    void theTaskFormFailsOnAnEmptyUrlAndBadRulesAndTakesAnUnknownSiteAsNew() throws IOException {
        // An empty URL and unparseable rules JSON both make the form fail with 500.
        assertEquals(500, post(form("", RULES)));
        assertEquals(500, post(form(page, "[{oops")));
        // A siteId that matches no site is taken as a new site and gets an id of its own.
        Map<?, ?> made = (Map<?, ?>) post(form(page, RULES) + "&siteId=987654&rulesVerId=1");
        assertEquals("true", made.get("isNew"));
        assertNotEquals("987654", made.get("siteId"));
    }

    @Test
    void rulesAreExportedImportedAndEdited() {
        Map<String, String> a = newSite(RULES);
        Long siteA = Long.valueOf(a.get("siteId"));
        Long verA = Long.valueOf(a.get("rulesVerId"));
        // A site with an empty rule set is accepted and can receive imported rules.
        Map<String, String> b = newSite("");
        assertTrue(api.importRules(Long.valueOf(b.get("siteId")), null, api.exportRules(siteA, verA)));
        assertEquals(rules(siteA, verA), rules(b.get("siteId"), b.get("rulesVerId")));
        assertTrue(ctx.getSiteDao().exists(Long.valueOf(b.get("siteId"))));
        // With no version given, the site's version verA is used.
        assertTrue(api.buildRulesConfig(siteA, null).contains("\"rulesVerId\":" + verA));

        api.saveNextLinkRules(siteA, verA, "${link}", "2", null);
        DataRulesRepository repo = ctx.getDataRulesRepository();
        // The next-link expression is stored as a label-type "2" rule, with the expression in its
        // default value.
        assertEquals("${link}", repo.findRule(verA, "SYS_VAR_NEXTLINKEXPRESS", "2").getDefaultValue());
        RulesParam param = new RulesParam();
        param.setSiteId(siteA);
        param.setName("extra");
        param.setLabelType("1");
        // A rule added without a version id lands in the site's existing version.
        Long id = api.addRule(param);
        assertEquals(verA, repo.findRuleById(id).getRulesVerId());
        assertTrue(api.updateRuleValue(siteA, verA, id, "v", "1"));
        // Naming the wrong label type updates nothing, returns false and keeps "v".
        assertFalse(api.updateRuleValue(siteA, verA, id, "w", "2"));
        assertEquals("v", repo.findRuleById(id).getDefaultValue());
        api.deleteRulesByIds(siteA, verA, new Long[] {id});
        assertNull(repo.findRuleById(id));
    }

    @Test
    void aRulesTestOfAListPageKeepsItsNextLink() {
        site.page("/list", "<li>One</li><li>Two</li><li>Three</li><a class='next' href='/list2'>next</a>");
        Long siteId = LocalSite.newSite("List", site.url("/list")).getId();
        Long verId = ctx.getDataRulesVerDao().getOrCreateDefault(siteId).getId();
        CrawlRunTest.rule(verId, "title", "1", "li", null, 0);
        // The next-link rule has label type "2", so testRules reports its value as nextUrl rather
        // than as data.
        CrawlRunTest.rule(verId, RuleExtractor.NEXT_LINK, "2", "a.next", "abs:href", 1);
        assertTrue(api.testRules(siteId, verId, site.url("/list"), null, null).contains(
                "\"nextUrl\":\"" + site.url("/list2") + "\""));
    }

    @Test
    void rulesAreTestedOnAPageFetchedDirectlyOrThroughTheSitesPlugin() {
        Map<String, String> made = newSite(RULES);
        Long siteId = Long.valueOf(made.get("siteId"));
        Long verId = Long.valueOf(made.get("rulesVerId"));
        assertTrue(api.testRules(siteId, verId, page, null, null).contains(
                "[[{\"name\":\"title\",\"value\":\"Hello\",\"unique\":true},{\"name\":\"link\",\"value\":\""
                + site.url("/next") + "\""));
        // The text report lists each record as name>value.
        assertTrue(api.formatTestReport(siteId, verId, page, null, null).contains("Data:[title>Hello]"));
        assertTrue(api.testNextUrl(siteId, verId, page, null).contains("Next URL:"));
        assertTrue(((CrawlResult) api.fetchPageForApi(siteId, page, false)).getContent().contains("<h1>Hello"));

        Crawler_PluginTable plugin = new Crawler_PluginTable();
        plugin.setType("1");
        plugin.setMainclass(Rendering.class.getName());
        ctx.getDao().saveOrUpdate(plugin);
        Crawler_SiteTable s = ctx.getSiteDao().findByKey(siteId);
        s.setUrlfetchPluginId(ctx.getPluginDao().createPluginConfig(new PluginCreateRequest(plugin.getId(), "js",
                "http://127.0.0.1/plugin/js.jar", "", null, siteId)));
        ctx.getSiteDao().update(s);
        assertTrue(api.fetchPageViaPlugin(siteId, page, "ads").contains("Data:[title\\u003erendered]"));
    }

    @Test
    void aFormKeepsTheNextPageLimitsAndRulesAreDeletedById() throws IOException {
        String rules = "[{\"name\":\"title\",\"selectExpress\":\"h1\"},"
                + "{\"name\":\"more\",\"selectExpress\":\"a\",\"labelType\":\"2\"}]";
        Map<String, String> made = newSite(rules);
        Long siteId = Long.valueOf(made.get("siteId"));
        Long verId = Long.valueOf(made.get("rulesVerId"));
        api.saveNextLinkRules(siteId, verId, "${more}", "5", "list");
        // Posting the form again with existing ids keeps the next-page limit and match rules saved
        // before it.
        post(form(page, rules) + "&siteId=" + siteId + "&rulesVerId=" + verId);
        DataRulesRepository repository = ctx.getDataRulesRepository();
        assertEquals("5", repository.findRule(verId, "SYS_VAR_NEXTPAGEMAXTIMES", "2").getDefaultValue());
        assertEquals("list", repository.findRule(verId, "SYS_VAR_NEXTLINKMATCHRULES", "2").getDefaultValue());

        Long title = repository.findRule(verId, "title", "1").getId();
        assertTrue(api.deleteRules(siteId, verId, new Long[] {title}, "1"));
        assertNull(repository.findRuleById(title));
    }

    @Test
    void aRulesTestOfAPageThatCannotBeFetchedReportsWhy() {
        Map<String, String> made = newSite(RULES);
        // Nothing listens on port 1 of 127.0.0.1. The report carries the exception name instead of
        // data.
        assertTrue(api.formatTestReport(Long.valueOf(made.get("siteId")), Long.valueOf(made.get("rulesVerId")),
                "http://127.0.0.1:1/", null, null).contains("ConnectException"));
    }

    /** A URL-fetch plugin that renders a page of its own. */
    public static class Rendering implements UrlFetchPlugin {

        @Override
        public Map<String, String> execute(UrlFetchPluginBo bo) {
            // Whatever the URL, the page content is this fixed h1.
            return Map.of("content", "<h1>rendered</h1>");
        }

        @Override
        public void destory() {
        }
    }
}
