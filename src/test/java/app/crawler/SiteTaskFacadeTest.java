package app.crawler;

import static app.crawler.CrawlRunTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import org.jabsorb.JSONRPCBridge;
import org.jabsorb.JSONRPCResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JSON-RPC site service through jabsorb's bridge, and the rules of the site store behind it.
 */
class SiteTaskFacadeTest {

    static final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    @BeforeAll
    static void start() {
        // Starts the application context, which registers the RPC objects with the global bridge,
        // before any test calls it; no servlet context is given.
        ConfigFactory.getInstance().contextInitialized(null);
    }

    static JSONRPCResult call(String method, Object... params) throws Exception {
        return rpc("siteTaskFacade." + method, params);
    }

    /** Calls a method ("object.method") of an object that ConfigFactory registers with the global bridge. */
    static JSONRPCResult rpc(String method, Object... params) throws Exception {
        // The params go in positional order as a JSON array. One fixed id serves because each call
        // returns its own result.
        JSONObject req = new JSONObject().put("id", 1).put("method", method).put("params", new JSONArray(params));
        // No per-request context objects are passed; the method is looked up among the bridge's
        // registered objects.
        return JSONRPCBridge.getGlobalBridge().call(new Object[0], req);
    }

    /** The arguments of create after userId and name; update takes the site id before the name. */
    static Object[] site(Object... head) {
        // Twenty-nine fixed values. Create gets two head values (userId, name), so 31 arguments.
        // Update gets three (userId, id, name), so 32.
        Object[] rest = {"http://127.0.0.1/list", "list", 100, "Y", "N", "Y", "N", "N", 7, "N", 0, null, "Y", null,
                null, "default", "default", null, 0, 1, null, 0, 0, false, 0, 0, 0, null, 0};
        Object[] all = new Object[head.length + rest.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(rest, 0, all, head.length, rest.length);
        return all;
    }

    @Test
    void sitesAreCreatedListedUpdatedPinnedCountedAndDeleted() throws Exception {
        // The count is taken first because other tests share the store. Only the change of one is
        // asserted.
        int count = (Integer) call("count", 1L).getResult();
        Long id = ((Number) call("create", site(1L, "News")).getResult()).longValue();
        assertEquals(count + 1, call("count", 1L).getResult());
        assertTrue(((String) call("query", 1L).getResult()).contains("\"name\":\"News\""));
        assertTrue(((String) call("query", 1L, id).getResult()).contains("http://127.0.0.1/list"));

        assertEquals(Boolean.TRUE, call("update", site(1L, id, "News 2")).getResult());
        assertEquals("News 2", ctx.getDao().<Crawler_SiteTable>findById(Crawler_SiteTable.class, id).getName());
        assertNotNull(ctx.getDao().<Crawler_SiteTable>findById(Crawler_SiteTable.class, id).getCreateDate());

        call("pin2Sidebar", 1L, id, false);
        assertFalse(ctx.getSiteDao().findByKey(id).getPin2Sidebar());
        // Takes the ids as a JSON array plus the flag, so it sets back the pin that pin2Sidebar
        // cleared above.
        assertEquals(Boolean.TRUE, call("reset2Sidebar", 1L, new JSONArray(new Object[] {id}), true).getResult());
        assertTrue(ctx.getSiteDao().findByKey(id).getPin2Sidebar());

        assertEquals(Boolean.TRUE, call("remove", 1L, id).getResult());
        // Removal completes in the background, so this polls until the site is gone before the
        // remaining checks.
        await(() -> !ctx.getSiteDao().exists(id));
        assertFalse((Boolean) call("isExist", 1L, id).getResult());
        assertEquals(count, call("count", 1L).getResult());
    }

    @Test
    void aSiteWithRulesIsNotRemovableAndItsDataIsDeletedByTheCleanups() throws Exception {
        Long id = ((Number) call("create", site(1L, "Forum")).getResult()).longValue();
        Long verId = ctx.getDataRulesVerDao().getOrCreateDefault(id).getId();
        Crawler_DataRulesTable rule = new Crawler_DataRulesTable();
        rule.setRulesVerId(verId);
        rule.setName("title");
        ctx.getDataRulesRepository().saveRule(rule);
        // While the site has a data rule, removeCheck answers with this message instead of the
        // site being removed.
        assertEquals(Messages.getMessage("site.remove.check.crawl.rules.isexist"),
                call("removeCheck", 1L, id).getResult());

        // Returns at once. Deleting the site and its rules happens afterwards, so the checks below
        // wait for it.
        assertEquals(Boolean.TRUE, call("resetCache", 1L, id).getResult());
        await(() -> !ctx.getDataRulesRepository().hasRulesForSite(id));
        assertFalse(ctx.getSiteDao().exists(id));
        assertFalse(ctx.getDataRulesRepository().hasRulesForSite(id));
    }

    @Test
    void siteNamesAreUnique() throws Exception {
        Long id = ((Number) call("create", site(1L, "Shop")).getResult()).longValue();
        Long other = ((Number) call("create", site(1L, "Shop B")).getResult()).longValue();
        // A taken name comes back as a remote exception through the bridge, for create and for
        // renaming another site. Keeping a site's own name is allowed.
        assertEquals(JSONRPCResult.CODE_REMOTE_EXCEPTION, call("create", site(1L, "Shop")).getErrorCode());
        assertEquals(JSONRPCResult.CODE_REMOTE_EXCEPTION, call("update", site(1L, other, "Shop")).getErrorCode());
        assertEquals(JSONRPCResult.CODE_SUCCESS, call("update", site(1L, id, "Shop")).getErrorCode());
        // the store itself gives a taken name a suffix
        Crawler_SiteTable copy = LocalSite.newSite("Shop", "http://127.0.0.1/");
        // Because "Shop" already exists, the store appends "_1".
        assertEquals("Shop_1", copy.getName());
    }

    @Test
    void theSiteCacheKeepsInStepWithTheStore() {
        SiteRepository sites = ctx.getSiteDao();
        Crawler_SiteTable site = sites.insertSite("Blog", "http://127.0.0.1/blog", 0, null, false, null, false,
                null, null, null, true, null, null, false, null, 0);
        Long id = site.getId();
        assertNotNull(sites.findById(id));

        site.setUrl("http://127.0.0.1/blog2");
        sites.save(site);
        assertEquals("http://127.0.0.1/blog2", sites.findById(id).getUrl());
        // The cache view shows that save updates the cache, not only the stored row.
        assertEquals("http://127.0.0.1/blog2", new CacheView(ctx).getEntries().get(id).getUrl());

        assertTrue(sites.deleteById(id));
        assertNull(sites.findById(id));
        assertFalse(sites.exists(id));
        // Deleting also evicts the entry from the cache.
        assertFalse(new CacheView(ctx).getEntries().containsKey(id));
    }
}
