package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.crawler.model.Crawler_HttpRequestTable;
import com.evsaro.crawler.model.Crawler_PluginConfigTable;
import com.evsaro.crawler.model.Crawler_PluginTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rule versions, extraction rules, HTTP request profiles and plugin settings, through the context.
 */
class RulesAndProfilesTest {

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    /**
     * Each test makes its own site, so rows left by other tests do not change its counts.
     */
    Long newSite(String name) {
        return LocalSite.newSite(name, "http://127.0.0.1/").getId();
    }

    Long rule(Long verId, String name, String labelType) {
        Crawler_DataRulesTable rule = new Crawler_DataRulesTable();
        rule.setRulesVerId(verId);
        rule.setName(name);
        rule.setLabelType(labelType);
        // Every rule starts at index 0, so the order checked later comes only from reorderRules.
        rule.setIndex(0);
        return ctx.getDataRulesRepository().saveRule(rule);
    }

    static List<String> names(List<Crawler_DataRulesTable> rules) {
        List<String> names = new ArrayList<String>();
        for (Crawler_DataRulesTable rule : rules) {
            names.add(rule.getName());
        }
        return names;
    }

    @Test
    void ruleVersionsAreCreatedListedReorderedAndDeleted() {
        DataRulesVerDao versions = ctx.getDataRulesVerDao();
        Long siteId = newSite("Versions");
        Crawler_DataRulesVerTable def = versions.getOrCreateDefault(siteId);
        // A second call returns the same default version instead of making another.
        assertEquals(def.getId(), versions.getOrCreateDefault(siteId).getId());
        assertEquals(def.getId(), versions.findDefault(siteId).getId());

        Crawler_DataRulesVerTable page = new Crawler_DataRulesVerTable();
        page.setSiteId(siteId);
        page.setName("page");
        page.setType(1);
        Long pageId = versions.save(page);
        assertTrue(versions.isNameTaken(siteId, null, "page"));
        // The version's own id is excluded, so it may keep its own name.
        assertFalse(versions.isNameTaken(siteId, pageId, "page"));

        // The ids in array order become the sort order, which puts page before the default.
        versions.updateSortIndexes(siteId, new Long[] {pageId, def.getId()});
        List<Crawler_DataRulesVerTable> listed = versions.findBySiteId(siteId);
        assertEquals(pageId, listed.get(0).getId());
        assertEquals(2, listed.size());

        versions.deleteById(pageId);
        assertFalse(versions.existsById(pageId));
        assertEquals(1, versions.findBySiteId(siteId).size());
    }

    @Test
    void rulesAreSavedListedReorderedAndDeleted() {
        Long siteId = newSite("Rules");
        Long verId = ctx.getDataRulesVerDao().getOrCreateDefault(siteId).getId();
        DataRulesRepository rules = ctx.getDataRulesRepository();
        Long title = rule(verId, "title", "1");
        Long body = rule(verId, "body", "1");
        Long link = rule(verId, "link", "2");
        assertTrue(rules.isRuleNameTaken(siteId, verId, null, "title", "1"));
        assertTrue(rules.hasRulesForSite(siteId));

        // Only label type "1" is reordered: body and title swap, and link, of type "2", stays
        // after them.
        rules.reorderRules(siteId, verId, new Long[] {body, title}, "1");
        assertEquals(List.of("body", "title", "link"), names(rules.findRulesByVersion(siteId, verId)));
        List<RuleBean> beans = rules.findRuleBeansByIds(siteId, verId, new Long[] {link});
        assertEquals("link", beans.get(0).getName());

        rules.deleteRules(siteId, verId, new Long[] {title, link});
        assertEquals(List.of("body"), names(rules.findRulesByVersion(siteId, verId)));
        assertNull(rules.findRuleById(title));
    }

    @Test
    void anHttpRequestProfileIsSavedAndReadBack() {
        HttpRequestTableService requests = ctx.getHttpRequestStore();
        Long id = requests.createRequest("login", "UTF-8", "Accept: text/html\nX-Token: a:b", "POST");
        // Saving under an existing name returns that row's id instead of adding a row.
        assertEquals(id, requests.saveRequest("login", "UTF-8", "Accept: text/html\nX-Token: a:b", "POST"));
        // Creating under a taken name adds a suffix: "login" becomes "login_1".
        assertEquals("login_1", requests.getRequest(requests.createRequest("login", "GBK", null, "GET")).getName());

        CrawlSession session = requests.loadRequest(id);
        assertEquals("POST", session.getMethod());
        assertEquals("UTF-8", session.getCharset());
        // Each header line splits at its first colon, so "X-Token: a:b" gives "a:b".
        assertEquals("a:b", session.getHeaders().get("X-Token"));

        requests.updateEncoding(id, "GBK", null);
        assertEquals("GBK", requests.loadRequest(id).getCharset());

        Long siteId = newSite("Uses login");
        Crawler_SiteTable site = ctx.getSiteDao().findByKey(siteId);
        site.setHttpRequestId(id);
        ctx.getSiteDao().save(site);
        // A profile counts as active while a site refers to it.
        assertTrue(requests.isActive(id, null, null));
        // Deleting the site that used "login" also removes the profile, so the lookup below finds
        // nothing.
        ctx.getSiteDao().deleteById(siteId);
        assertNull(requests.findRequestByName("login"));
    }

    @Test
    void aProfileNamedWithAQuoteIsFoundAndSavedWithItsNewEncodingAndMethod() {
        HttpRequestTableService requests = ctx.getHttpRequestStore();
        // The quote in the name must work in the name lookup and in the save.
        Long id = requests.saveRequest("Bob's", "UTF-8", null, "GET");
        assertTrue(requests.isNameTaken(null, "Bob's"));
        // Saving an existing name updates that row's encoding and method.
        assertEquals(id, requests.saveRequest("Bob's", "GBK", null, "POST"));
        assertEquals("GBK", requests.getRequest(id).getEncoding());
        assertEquals("POST", requests.getRequest(id).getMethod());
        // False when no profile has that name.
        assertFalse(requests.deleteRequestByName("nobody"));
        assertTrue(requests.deleteRequestByName("Bob's"));
        assertNull(requests.findRequestByName("Bob's"));
    }

    @Test
    void profilesAreListedByPageNumber() throws InterruptedException {
        HttpRequestTableService requests = ctx.getHttpRequestStore();
        for (int i = 0; i < 3; i++) {
            requests.createRequest("paged", "UTF-8", null, "GET");
            // The pause keeps the three rows from sharing one creation time, so their listed order
            // is fixed.
            Thread.sleep(5);
        }
        List<Crawler_HttpRequestTable> all = requests.listRequests();
        // Pages are numbered from 1. With a page size of 1, page 1 is the first listed row and
        // page 2 the second.
        assertEquals(all.get(0).getId(), requests.listRequestPage(1, 1).get(0).getId());
        assertEquals(all.get(1).getId(), requests.listRequestPage(2, 1).get(0).getId());
    }

    @Test
    void aPluginSettingIsSavedAndReadBack() {
        Crawler_PluginTable plugin = new Crawler_PluginTable();
        plugin.setType("1");
        plugin.setMainclass("app.plugins.Fetch");
        plugin.setLibs("fetch.jar");
        plugin.setSortIndex(3);
        plugin.setLabel("fetch");
        ctx.getDao().saveOrUpdate(plugin);

        PluginConfigService plugins = ctx.getPluginDao();
        Long id = plugins.createPluginConfig(new PluginCreateRequest(plugin.getId(), "js fetch",
                "http://127.0.0.1/fetch", "timeout=5", "script", null));
        Crawler_PluginConfigTable read = plugins.getPluginConfig(id);
        assertEquals("js fetch", read.getName());
        assertEquals("timeout=5", read.getProperties());
        // The libs come from the plugin row, not from the create request.
        assertEquals("fetch.jar", read.getPluginLibs());
        // Found by the plugin's label "fetch" and type "1".
        assertEquals(read.getId(), plugins.findPluginConfig(null, "fetch", "1").getId());
        assertTrue(plugins.isNameDuplicated(null, "js fetch"));
        assertTrue(ctx.javaScriptChecker().checkJavaScript(id));

        plugins.deletePluginConfig(id);
        assertNull(plugins.getPluginConfig(id));
    }
}
