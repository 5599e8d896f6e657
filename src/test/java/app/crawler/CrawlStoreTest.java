package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The URL store of the sites and the crawled-data store, through the context.
 */
class CrawlStoreTest {

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    @Test
    void urlsAreSavedOnceByHashAndChangeStatus() {
        SiteUrlDao urls = ctx.getSiteUrlStore();
        Long siteId = LocalSite.newSite("Urls", "http://127.0.0.1/").getId();
        assertTrue(urls.addUrl("http://127.0.0.1/a", siteId, null, null, null));
        // A padded copy of a stored URL is still accepted, so a true result does not mean a new
        // row was added.
        assertTrue(urls.addUrl(" http://127.0.0.1/a ", siteId, null, null, null));
        // Only http URLs are stored; the ftp link is refused.
        assertFalse(urls.addUrl("ftp://127.0.0.1/b", siteId, null, null, null));
        // The key is the base URL and its list holds the links: "b" resolves to /dir/b, "/c" to
        // the host root, and the absolute /a is already stored. That gives three rows in all: /a,
        // /dir/b and /c.
        urls.saveUrls(null, siteId, "{\"http://127.0.0.1/dir/\":[\"b\",\"/c\",\"http://127.0.0.1/a\"]}");
        assertEquals(3, urls.countUrls(siteId, null, null));
        // The CU counter per site follows the stored URLs, so it also reads 3.
        assertEquals(3, ctx.getCounterStore().getCount(StatisticType.CU.name(), siteId.toString()));
        assertNotNull(urls.findByUrl(siteId, "http://127.0.0.1/dir/b"));

        Crawler_CrawlUrlTable a = urls.findByUrl(siteId, "http://127.0.0.1/a");
        assertEquals("http://127.0.0.1/a", urls.getUrlById(a.getId()));
        // Status -44 marks the URL invalid, which leaves 2 valid URLs.
        assertTrue(urls.updateStatus(a.getId(), -44).getIsInvalid());
        assertEquals(2, urls.findValidUrls(siteId, 0, 10).size());
        assertEquals(1, urls.findUrls(siteId, null, "-44", 0, 10).size());
        // Adding an invalid URL again makes it valid again.
        urls.addUrl("http://127.0.0.1/a", siteId, null, null, null);
        assertFalse(urls.findById(a.getId()).getIsInvalid());

        // Unknown URLs are skipped, so the result counts only real deletions.
        assertEquals(1, urls.deleteUrls(siteId, new String[] {"http://127.0.0.1/a", "http://127.0.0.1/x"}));
        assertNull(urls.findByUrl(siteId, "http://127.0.0.1/a"));
        assertTrue(urls.removeUrl(urls.findByUrl(siteId, "http://127.0.0.1/c")));
        // Both deletions lower the counter: 3 - 2 = 1, which leaves only /dir/b.
        assertEquals(1, ctx.getCounterStore().getCount(StatisticType.CU.name(), siteId.toString()));
        assertTrue(urls.hasUrls(siteId));
    }

    @Test
    void itemsAreStoredOnceByDigestAndWaitForDeploy() {
        CrawlDataApi data = ctx.getCrawlDataApi();
        Crawler_SiteTable site = LocalSite.newSite("Data", "http://127.0.0.1/");
        Long siteId = site.getId();
        ctx.getSiteUrlStore().addUrl("http://127.0.0.1/p", siteId, null, null, null);
        Crawler_CrawlUrlTable url = ctx.getSiteUrlStore().findByUrl(siteId, "http://127.0.0.1/p");
        Long logId = ctx.getCrawlDataLogDao().addTask(siteId, "CRAWL", site.getQueueName(), false);
        String json = "[[{\"name\":\"title\",\"value\":\"One\"}],[{\"name\":\"title\",\"value\":\"Two\"}]]";

        Date before = new Date(System.currentTimeMillis() - 1000);
        // The same two items are saved twice; they are stored once each by digest, so both the
        // pending list and the FD counter stay at 2.
        data.saveItems(site, url, url.getId(), url.getUrl(), url.getUrl(), json, 0, 1, null, null, logId, false, 2, 0);
        data.saveItems(site, url, url.getId(), url.getUrl(), url.getUrl(), json, 0, 1, null, null, logId, false, 2, 0);
        List<Crawler_CrawlDataTable> pending = data.listPendingData(siteId, 0, 10);
        assertEquals(2, pending.size());
        assertEquals(2, ctx.getCounterStore().getCount(StatisticType.FD.name(), logId.toString()));
        assertTrue(data.existsByDigest(siteId, pending.get(0).getMd5Digest()));
        assertEquals(2, data.listDataByTime(siteId, 0, 10, before, null).size());
        // When nothing matches, the result is null rather than an empty list.
        assertNull(data.listDataByTime(siteId, 0, 10, new Date(System.currentTimeMillis() + 60000), null));

        Crawler_CrawlDataTable first = data.loadDetachedData(pending.get(0).getId());
        assertTrue(first.getData().getValue().contains("title"));
        // Once an item has a deploy log it is no longer pending: 2 becomes 1.
        data.setDeployLog(first, "1:0:0");
        assertEquals(1, data.listPendingData(siteId, 0, 10).size());
        assertEquals(site.getName(), data.getSiteNameCached(new java.util.HashMap<Long, String>(), siteId));
    }
}
