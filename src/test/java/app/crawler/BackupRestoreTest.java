package app.crawler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_BackupTable;
import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_HttpRequestTable;
import com.evsaro.crawler.model.Crawler_ScheduleTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.evsaro.crawler.model.Crawler_UrlCheckTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Backup and restore started through the JSON-RPC object backupService (whole and cut by the time budget), and the
 * handlers' id mapping.
 */
class BackupRestoreTest {

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    final PersistenceDao dao = ctx.getDao();

    /**
     * A unique tag, so the name queries see only this test's rows.
     */
    final String tag = "bk" + System.nanoTime();

    Long profileId;

    String archive;

    @BeforeAll
    static void start() {
        // Starts the application once for the class. The servlet context argument is null here.
        ConfigFactory.getInstance().contextInitialized(null);
    }

    /** Two sites of one HTTP profile, each with a rule version, 21 rules, a schedule and a deploy target. */
    Long[] twoSites() {
        Crawler_HttpRequestTable profile = new Crawler_HttpRequestTable();
        profile.setName(tag);
        dao.saveOrUpdate(profile);
        profileId = profile.getId();
        Long[] ids = new Long[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = ctx.getSiteDao().insertSite(tag + i, "http://127.0.0.1/", 0, null, false, profileId, false, null,
                    null, null, false, null, null, false, null, 0).getId();
            Long ver = ctx.getDataRulesVerDao().getOrCreateDefault(ids[i]).getId();
            for (int r = 0; r < 21; r++) {
                Crawler_DataRulesTable rule = new Crawler_DataRulesTable();
                rule.setRulesVerId(ver);
                rule.setName("r" + r);
                rule.setLabelType("1");
                dao.saveOrUpdate(rule);
            }
            Crawler_ScheduleTable schedule = new Crawler_ScheduleTable();
            schedule.setSiteId(ids[i]);
            schedule.setTaskName("CRAWL");
            schedule.setScheduleTime("10:00");
            schedule.setRunMode(1);
            dao.saveOrUpdate(schedule);
            dao.saveOrUpdate(deploy(ids[i], ver, "d"));
        }
        return ids;
    }

    Crawler_DeployTable deploy(Long siteId, Long verId, String name) {
        Crawler_DeployTable deploy = new Crawler_DeployTable();
        deploy.setSiteId(siteId);
        deploy.setRulesVerId(verId);
        deploy.setHttpRequestId(profileId);
        deploy.setName(name);
        return deploy;
    }

    <T> List<T> find(Class<T> table, String filter) {
        // Returns null, not an empty list, when nothing matches. await and the "lost" check rely
        // on this.
        return dao.findByQuery("select from " + table.getName() + " where " + filter);
    }

    <T> T await(Class<T> table, String filter) throws InterruptedException {
        // Polls every 50 ms for up to 600 × 50 ms = 30 s, since backup and restore finish in the
        // background.
        for (int i = 0; i < 600 && find(table, filter) == null; i++) {
            Thread.sleep(50);
        }
        List<T> rows = find(table, filter);
        assertNotNull(rows, filter);
        return rows.get(0);
    }

    /** Backs up the sites with their HTTP profiles through backupService: the archive's entries by name. */
    Map<String, String> backup(String name, Long[] siteIds) throws Exception {
        archive = (String) SiteTaskFacadeTest.rpc("backupService.backup", new JSONArray(siteIds), name,
                new JSONArray(new String[] {"4"}), "true").getResult();
        // Status '1' is awaited. The count then checks that continuing a cut backup did not add a
        // second row for the archive.
        await(Crawler_BackupTable.class, "fileName=='" + archive + "' && status=='1'");
        assertEquals(1, find(Crawler_BackupTable.class, "fileName=='" + archive + "'").size());
        // Sorted by entry name, so two archives compare equal whatever order their entries were
        // written in.
        Map<String, String> entries = new TreeMap<String, String>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ctx.getFileStore().readBytes(archive)));
        for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
            entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        return entries;
    }

    @Test
    void backupAndRestoreCutByTheirTimeBudgetGoOnToTheWholeResult() throws Exception {
        Long[] ids = twoSites();
        Map<String, String> whole = backup(tag, ids);
        assertTrue(whole.get("readme.txt").startsWith("Backup"));
        for (String table : Arrays.asList(SiteTableDao.siteTableClassName, RulesVerKind.kindName,
                DataRulesSync.CLASS_NAME, ScheduleTableDao.tableName, DeployTableDao.TABLE_NAME,
                HttpRequestSync.CLASS_NAME)) {
            assertTrue(whole.containsKey(table + "/index_0.xml"), table);
        }
        SystemConfig config = ctx.getSystemConfig();
        // A budget of 0 cuts the backup at every step. Continuing it must still give the same
        // entries as the whole backup.
        config.setProperty("task.time.budget", "0");
        try {
            assertEquals(whole, backup(tag + "-cut", ids));

            // Removes everything that was backed up, so the restore has to create it all again.
            dao.deleteById(Crawler_HttpRequestTable.class, profileId);
            for (Long id : ids) {
                Long ver = ctx.getDataRulesVerDao().findDefault(id).getId();
                dao.deleteByQuery("select from " + Crawler_DataRulesTable.class.getName() + " where rulesVerId==" + ver);
                dao.deleteById(Crawler_SiteTable.class, id);
                for (Class<?> t : Arrays.asList(Crawler_DataRulesVerTable.class, Crawler_ScheduleTable.class,
                        Crawler_DeployTable.class)) {
                    dao.deleteByQuery("select from " + t.getName() + " where siteId==" + id);
                }
            }
            SiteTaskFacadeTest.rpc("backupService.restore", archive);
            Crawler_HttpRequestTable profile = await(Crawler_HttpRequestTable.class, "name=='" + tag + "'");
            for (int i = 0; i < 2; i++) {
                Crawler_SiteTable site = await(Crawler_SiteTable.class, "name=='" + tag + i + "'");
                // Restored rows get new ids. The checks below show that every foreign id points at
                // the new rows.
                assertFalse(Arrays.asList(ids).contains(site.getId()));
                assertEquals(profile.getId(), site.getHttpRequestId());
                Crawler_DataRulesVerTable ver = await(Crawler_DataRulesVerTable.class, "siteId==" + site.getId());
                // r20 is the last of the 21 rules, so finding it shows all of them were restored.
                await(Crawler_DataRulesTable.class, "rulesVerId==" + ver.getId() + " && name=='r20'");
                Crawler_DeployTable deploy = await(Crawler_DeployTable.class, "siteId==" + site.getId());
                assertEquals(ver.getId(), deploy.getRulesVerId());
                assertEquals(profile.getId(), deploy.getHttpRequestId());
                await(Crawler_ScheduleTable.class, "siteId==" + site.getId() + " && taskName=='CRAWL'");
            }
        } finally {
            // The budget is set back to 540 rather than removed.
            config.setProperty("task.time.budget", "540");
        }
    }

    /** A backup that cannot read the archive it goes on with fails and leaves that archive as it was. */
    @Test
    void aBackupOverAnArchiveCutShortFailsAndKeepsIt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("part.txt"));
        // Random bytes barely compress, so the entry stays about 4000 bytes and the cut at 2000
        // falls inside it. Seed 1 makes the run repeatable.
        byte[] part = new byte[4000];
        new Random(1).nextBytes(part);
        zip.write(part);
        zip.close();
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), 2000);
        // The cut archive is written where a backup of this name writes, so the backup must go on
        // with it.
        String path = new BackupExporter(ctx).buildBackupPath(tag);
        ctx.getFileStore().writeBytes(path, cut);
        SiteTaskFacadeTest.rpc("backupService.backup", new JSONArray(), tag, new JSONArray(new String[] {"4"}), "true");
        // Status '2' marks the failed backup. The bytes on disk must be the cut ones, unchanged.
        await(Crawler_BackupTable.class, "fileName=='" + path + "' && status=='2'");
        assertArrayEquals(cut, ctx.getFileStore().readBytes(path));
    }

    Crawler_UrlCheckTable check(Long id, Long siteId) {
        Crawler_UrlCheckTable check = new Crawler_UrlCheckTable();
        check.setId(id);
        check.setSiteId(siteId);
        check.setName(tag);
        return check;
    }

    /** A site imported with no root id is the stored site of its name, a name with a quote too. */
    @Test
    void anImportedSiteIsMatchedByItsName() throws Exception {
        // The quote in the name must not break the name match.
        Crawler_SiteTable stored = ctx.getSiteDao().insertSite("Bob's " + tag, "http://127.0.0.1/", 0, null, false,
                null, false, null, null, null, false, null, null, false, null, 0);
        SiteTableDao sites = new SiteTableDao();
        Map<String, Map<Long, Long>> maps = new HashMap<String, Map<Long, Long>>();
        sites.importData(sites.toXml(Arrays.asList(stored), null), null, maps);
        // The old id maps to the stored site's id, and no new site is made.
        assertEquals(stored.getId(), maps.get(SiteTableDao.siteTableClassName).get(stored.getId()));
    }

    /** Two url checks of one name on two sites stay two; a deploy target of a site not restored is skipped. */
    @Test
    void handlersMapForeignIdsAndSkipRowsOfSitesNotRestored() throws Exception {
        Long[] ids = twoSites();
        Long ver = ctx.getDataRulesVerDao().findDefault(ids[0]).getId();
        Map<String, Map<Long, Long>> maps = new HashMap<String, Map<Long, Long>>();
        // Ids as in the archive mapped to stored ids: sites 901 and 902, version 601, and check
        // 301.
        maps.put(SiteTableDao.siteTableClassName, new HashMap<Long, Long>(Map.of(901L, ids[0], 902L, ids[1])));
        maps.put(RulesVerKind.kindName, new HashMap<Long, Long>(Map.of(601L, ver)));
        maps.put("_MAP_SITE_CHECK_ID", new HashMap<Long, Long>(Map.of(301L, ids[0])));

        DeployTableDao deploys = new DeployTableDao();
        // Site 999 is in no map, so this row is skipped on import.
        Crawler_DeployTable lost = deploy(999L, 601L, "lost");
        Crawler_DeployTable kept = deploy(901L, 601L, "kept");
        kept.setId(401L);
        deploys.importData(deploys.toXml(Arrays.asList(lost, kept), null), null, maps);
        Crawler_DeployTable read = find(Crawler_DeployTable.class, "siteId==" + ids[0] + " && name=='kept'").get(0);
        // Version 601 is mapped to the stored version.
        assertEquals(ver, read.getRulesVerId());
        assertEquals(null, find(Crawler_DeployTable.class, "name=='lost'"));

        UrlCheckSaver checks = new UrlCheckSaver();
        Crawler_UrlCheckTable first = check(301L, 901L);
        first.setDeployId(401L);
        // The second check has no id and lies on another site, yet both are kept.
        checks.importData(checks.toXml(Arrays.asList(first, check(null, 902L)), null), null, maps);
        assertEquals(2, find(Crawler_UrlCheckTable.class, "name=='" + tag + "'").size());
        Crawler_UrlCheckTable check = find(Crawler_UrlCheckTable.class, "siteId==" + ids[0]).get(0);
        // The deploy id 401 is mapped to the id of the imported "kept" row, and the site points at
        // its imported check.
        assertEquals(read.getId(), check.getDeployId());
        assertEquals(check.getId(), ctx.getSiteDao().findByKey(ids[0]).getUrlCheckId());
    }
}
