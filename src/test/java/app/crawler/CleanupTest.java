package app.crawler;

import static app.crawler.CrawlRunTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_CrawlInfoCacheTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_ScheduleTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The cleanup jobs: a batch deletes at most its size of one site's rows (0: all of them), the 7-day purge removes
 * only old crawl data and logs, and deleting a site removes its rows from every table and leaves another site's.
 */
class CleanupTest {

    static final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    static final PersistenceDao dao = ctx.getDao();

    /**
     * Eight days back, so these rows are past the seven-day purge age.
     */
    static final Date OLD = DateUtil.daysFromNow(-8);

    /** A rule of the site's rule version, and rows of each table that the cleanups empty. */
    static void insertRows(Long siteId, int n, Date created) {
        // first, as a rule change drops the site's crawl forms
        Crawler_DataRulesTable rule = new Crawler_DataRulesTable();
        rule.setRulesVerId(ctx.getDataRulesVerDao().getOrCreateDefault(siteId).getId());
        rule.setName("title");
        ctx.getDataRulesRepository().saveRule(rule);
        for (int i = 0; i < n; i++) {
            Crawler_CrawlUrlTable url = new Crawler_CrawlUrlTable();
            url.setSiteId(siteId);
            dao.saveOrUpdate(url);
            Crawler_CrawlInfoCacheTable info = new Crawler_CrawlInfoCacheTable();
            info.setSiteId(siteId);
            dao.saveOrUpdate(info);
            Crawler_CrawlDataTable data = new Crawler_CrawlDataTable();
            data.setSiteId(siteId);
            data.setCreateDate(created);
            dao.saveOrUpdate(data);
            Crawler_CrawlDataLogTable log = new Crawler_CrawlDataLogTable();
            log.setSiteId(siteId);
            log.setCreateDate(created);
            dao.saveOrUpdate(log);
            Crawler_DeployTable deploy = new Crawler_DeployTable();
            deploy.setSiteId(siteId);
            dao.saveOrUpdate(deploy);
            Crawler_ScheduleTable schedule = new Crawler_ScheduleTable();
            schedule.setSiteId(siteId);
            schedule.setStatus("stop");
            dao.saveOrUpdate(schedule);
        }
    }

    static Map<Class<?>, CleanupJob> cleaners() {
        // Insertion order keeps the tables in a fixed sequence across runs.
        Map<Class<?>, CleanupJob> cleaners = new LinkedHashMap<Class<?>, CleanupJob>();
        cleaners.put(Crawler_CrawlUrlTable.class, new CrawlUrlCleaner());
        cleaners.put(Crawler_CrawlInfoCacheTable.class, new CrawlInfoCleaner());
        cleaners.put(Crawler_CrawlDataTable.class, new CrawlDataCleaner());
        cleaners.put(Crawler_CrawlDataLogTable.class, new CrawlDataLogCleaner());
        cleaners.put(Crawler_DeployTable.class, new DeployCleaner());
        cleaners.put(Crawler_ScheduleTable.class, new ScheduleRemover());
        return cleaners;
    }

    static int count(Class<?> table, Long siteId) {
        return dao.countByQuery("select from " + table.getName() + " where siteId == " + siteId);
    }

    @Test
    void aBatchDeletesAtMostItsSizeOfOneSitesRowsAndZeroDeletesTheRest() {
        // Site 7001 gets three rows per table and 7002 gets one. A batch of 2 leaves one of
        // 7001's, and 7002's single row shows another site is left alone.
        insertRows(7001L, 3, new Date());
        insertRows(7002L, 1, new Date());
        Map<String, Object> params = new HashMap<String, Object>();
        // The site id is given as a string, the form job parameters carry.
        params.put("siteId", "7001");
        // The condition matches every row, so only siteId narrows what is deleted.
        params.put("where", "1==1");
        for (Map.Entry<Class<?>, CleanupJob> cleaner : cleaners().entrySet()) {
            String table = cleaner.getKey().getSimpleName();
            // True because rows were deleted: 3 - 2 leaves 1.
            assertTrue(cleaner.getValue().runBatch(2, params), table);
            assertEquals(1, count(cleaner.getKey(), 7001L), table);
            // A size of 0 deletes all the remaining rows.
            cleaner.getValue().runBatch(0, params);
            assertEquals(0, count(cleaner.getKey(), 7001L), table);
            // With none left to delete, the batch answers false.
            assertFalse(cleaner.getValue().runBatch(0, params), table);
            assertEquals(1, count(cleaner.getKey(), 7002L), table);
        }
        new DataRulesCleaner().runBatch(0, params);
        assertFalse(ctx.getDataRulesRepository().hasRulesForSite(7001L));
        assertTrue(ctx.getDataRulesRepository().hasRulesForSite(7002L));
    }

    @Test
    void anEmptySiteIdStandsForEverySite() {
        insertRows(7004L, 1, new Date());
        Map<String, Object> params = new HashMap<String, Object>();
        // An empty siteId selects the rows of every site, 7004 among them.
        params.put("siteId", "");
        new DataRulesCleaner().runBatch(0, params);
        assertFalse(ctx.getDataRulesRepository().hasRulesForSite(7004L));
        CleanupJob[] cleaners = { new CrawlUrlCleaner(), new CrawlDataCleaner(), new CrawlDataLogCleaner() };
        // Each counter type pairs with the cleaner at the same index.
        String[] types = { StatisticType.CU.name(), StatisticType.CD.name(), LogTarget.CDL.name() };
        for (int i = 0; i < cleaners.length; i++) {
            // The counter is raised first, so reading 0 after the run shows the cleanup reset it.
            ctx.getCounterStore().increment(1, types[i]);
            cleaners[i].run(params);
            assertEquals(0, ctx.getCounterStore().getCount(types[i], null), types[i]);
        }
    }

    @Test
    void theSevenDayPurgeRemovesOnlyOldCrawlDataAndLogs() throws Exception {
        // Per table, 3 rows for the site, 2 of them old. After the purge, data and log should keep
        // one row each.
        insertRows(7003L, 2, OLD);
        insertRows(7003L, 1, new Date());
        new DataRemoveTask(ctx).execute(new ScheduleBean());
        // The purge finishes in the background, so wait until data and log drop from 6 rows to 2.
        await(() -> count(Crawler_CrawlDataTable.class, 7003L) + count(Crawler_CrawlDataLogTable.class, 7003L) == 2);
        // The pause gives a purge that deletes too much time to show it before the exact counts
        // are checked.
        Thread.sleep(500);
        assertEquals(1, count(Crawler_CrawlDataTable.class, 7003L));
        assertEquals(1, count(Crawler_CrawlDataLogTable.class, 7003L));
        // URL rows are outside the purge, so all 3 remain.
        assertEquals(3, count(Crawler_CrawlUrlTable.class, 7003L));
    }

    @Test
    void deletingASiteRemovesItsRowsFromEveryTableAndLeavesAnotherSitesRows() throws Exception {
        Crawler_SiteTable site = LocalSite.newSite("Removed", "http://127.0.0.1/");
        // Both sites share one URL, so only the id tells them apart.
        Crawler_SiteTable other = LocalSite.newSite("Kept", "http://127.0.0.1/");
        insertRows(site.getId(), 2, new Date());
        insertRows(other.getId(), 1, new Date());
        ctx.getSiteTaskDao().deleteSiteData(site.getId());
        for (Class<?> table : cleaners().keySet()) {
            // The deletion completes in the background, hence the wait per table.
            await(() -> count(table, site.getId()) == 0);
            assertEquals(0, count(table, site.getId()), table.getSimpleName());
            assertEquals(1, count(table, other.getId()), table.getSimpleName());
        }
        await(() -> !ctx.getDataRulesRepository().hasRulesForSite(site.getId()));
        assertFalse(ctx.getDataRulesRepository().hasRulesForSite(site.getId()));
        assertTrue(ctx.getDataRulesRepository().hasRulesForSite(other.getId()));
        assertFalse(ctx.getSiteDao().exists(site.getId()));
        assertTrue(ctx.getSiteDao().exists(other.getId()));
    }
}
