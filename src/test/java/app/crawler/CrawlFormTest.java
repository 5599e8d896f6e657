package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.evsaro.crawler.model.Crawler_CrawlInfoCacheTable;
import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

/**
 * A site's crawl form is built from its rules, stored and cached, and served to a spider by the form service
 * API110 of this program's RemoteServlet on a local port.
 */
class CrawlFormTest {

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    @Test
    void aSitesFormIsBuiltCachedAndServedToSpiders() throws Exception {
        ServletContextHandler handler = new ServletContextHandler();
        // Mounted under /_ah/remote/, the form service is reached as /_ah/remote/API110.
        handler.addServlet(RemoteServlet.class, "/_ah/remote/*");
        Server server = LocalSite.jetty(handler);
        String systemUrl = ctx.getSystemConfig().getUrl();
        String address = LocalSite.address(server, 0);
        // system.url points at the local server, so the form's remote URL targets it.
        ctx.getSystemConfig().setProperty("system.url", address + "/");
        try {
            Long siteId = LocalSite.newSite("Form site", address + "/").getId();
            Crawler_DataRulesTable rule = new Crawler_DataRulesTable();
            rule.setRulesVerId(ctx.getDataRulesVerDao().getOrCreateDefault(siteId).getId());
            rule.setName("title");
            rule.setLabelType("1");
            rule.setSearchMode("csspath");
            rule.setSelectExpress("h1");
            rule.setIndex(0);
            ctx.getDataRulesRepository().saveRule(rule);

            Crawler_SiteTable site = ctx.getSiteDao().findById(siteId);
            CrawlConfig form = ctx.getCrawlDataCache().getCrawlDataForm(site, null);
            assertEquals("h1", form.getRuleGroups().get(0).get(0).getSelectExpress());
            assertEquals(address + "/_ah/remote/API110", form.getRemoteUrl());
            String digest = form.getDigest();
            // Building the form stores its digest on the site, so the site is read again.
            site = ctx.getSiteDao().findById(siteId);
            assertEquals(digest, site.getCacheMd5Digest());
            // A second call with the same site gives back the cached form object.
            assertSame(form, ctx.getCrawlDataCache().getCrawlDataForm(site, null));

            CrawlCache spider = ctx.getCrawlCache();
            // Without the spider's cache entry, the form must be fetched from API110 at the remote
            // URL.
            spider.deleteCacheEntry(digest);
            CrawlConfig served = spider.getCrawlData(digest, form.getRemoteUrl());
            assertEquals(siteId, served.getSiteId());
            assertEquals("title", served.getRuleGroups().get(0).get(0).getName());
            // Once fetched, the form is served from the cache, so no remote URL is needed.
            assertSame(served, spider.getCrawlData(digest, null));
            // The served form is stored as exactly one info-cache row under its digest.
            assertEquals(1, ctx.getDao().countByQuery("select from " + Crawler_CrawlInfoCacheTable.class.getName()
                    + " where md5Digest=='" + digest + "'"));
        } finally {
            // The URL is restored and the server stopped even when an assertion fails.
            ctx.getSystemConfig().setProperty("system.url", systemUrl);
            server.stop();
        }
    }
}
