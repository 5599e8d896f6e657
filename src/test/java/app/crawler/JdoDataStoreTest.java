package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import javax.jdo.JDOObjectNotFoundException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evsaro.crawler.model.Crawler_PluginConfigTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * JdoDataStore on Crawler_SiteTable in an in-memory H2 store.
 */
class JdoDataStoreTest {

    private static final String SITES = "select from " + Crawler_SiteTable.class.getName();

    /**
     * Every row these tests save is named "jds-…", so this query clears and counts only their own
     * rows.
     */
    private static final String MINE = SITES + " where name.startsWith('jds-')";

    /**
     * Shared by all tests. The rows live in the context's store, so they outlast a single test.
     */
    private static final PersistenceDao dao = ConfigFactory.getInstance().getAppContext().getDao();

    @BeforeEach
    void clear() {
        // Clearing before each test rather than after also removes rows left by a test that failed
        // halfway.
        dao.deleteByQuery(MINE);
    }

    private static Crawler_SiteTable save(String name, String url) {
        Crawler_SiteTable site = new Crawler_SiteTable();
        site.setName(name);
        site.setUrl(url);
        dao.saveOrUpdate(site);
        return site;
    }

    @Test
    void savedRowsAreFoundByParamsListRangeAndCount() {
        Crawler_SiteTable a = save("jds-a", "http://127.0.0.1/a");
        Crawler_SiteTable b = save("jds-b", "http://127.0.0.1/b");
        save("jds-c", "http://127.0.0.1/c");
        assertNotNull(a.getId());
        assertEquals("jds-a", a.getName());

        // The one argument binds to the declared parameter p.
        List<Crawler_SiteTable> byName = dao.findByQueryWithParams(
                SITES + " where name == p parameters String p", "jds-b");
        assertEquals(1, byName.size());
        assertEquals("http://127.0.0.1/b", byName.get(0).getUrl());

        // ":ids" is an implicit parameter bound to the list. Ordering by name puts jds-b at index
        // 1.
        List<Crawler_SiteTable> byIds = dao.findByQueryWithList(
                SITES + " where :ids.contains(id) order by name asc", Arrays.asList(a.getId(), b.getId()));
        assertEquals("jds-b", byIds.get(1).getName());
        assertEquals(2, byIds.size());

        // Over the names c, b, a in descending order, the range 1..3 skips jds-c and yields jds-b
        // and jds-a.
        List<Crawler_SiteTable> page = dao.findByQueryRange(MINE + " order by name desc", 1, 3);
        assertEquals(Arrays.asList("jds-b", "jds-a"), Arrays.asList(page.get(0).getName(), page.get(1).getName()));

        assertEquals(3, dao.countByQuery(MINE));
        // Three rows match MINE, and the url condition drops jds-c, so 2 remain.
        assertEquals(2, dao.countByQueryWithParams(MINE + " && url != u parameters String u", "http://127.0.0.1/c"));
    }

    @Test
    void updatesCopyFieldsAndDeletesRemoveRows() {
        Crawler_SiteTable a = save("jds-a", "http://127.0.0.1/a");
        save("jds-b", "http://127.0.0.1/b");

        Crawler_SiteTable change = new Crawler_SiteTable();
        change.setUrl("http://127.0.0.1/a2");
        // The change sets only the url. The name stays "jds-a" although it is null in the change,
        // whereas saveOrUpdate below does write a null url.
        dao.updateById(Crawler_SiteTable.class, a.getId(), change);
        Crawler_SiteTable found = dao.findById(Crawler_SiteTable.class, a.getId());
        assertEquals("jds-a", found.getName());
        assertEquals("http://127.0.0.1/a2", found.getUrl());

        found.setName("jds-a2");
        Crawler_SiteTable updated = dao.update(found);
        assertEquals("jds-a2", updated.getName());
        assertEquals(1, dao.countByQuery(MINE + " && name == 'jds-a2'"));

        updated.setUrl("http://127.0.0.1/a3");
        dao.saveOrUpdate(updated);
        // saveOrUpdate on a row that already has an id updates it, so the count stays 2.
        assertEquals(2, dao.countByQuery(MINE));
        assertEquals("http://127.0.0.1/a3", dao.<Crawler_SiteTable>findById(Crawler_SiteTable.class, a.getId()).getUrl());
        updated.setUrl(null);
        dao.saveOrUpdate(updated);
        assertNull(dao.<Crawler_SiteTable>findById(Crawler_SiteTable.class, a.getId()).getUrl());

        // deleteByQuery returns the number of rows it removed.
        assertEquals(1L, dao.deleteByQuery(MINE + " && name == 'jds-b'"));
        dao.deleteById(Crawler_SiteTable.class, a.getId());
        assertEquals(0, dao.countByQuery(MINE));
    }

    @Test
    void updateSiteIdMovesOnlyTheRowsOfThatSite() {
        String configs = "select from " + Crawler_PluginConfigTable.class.getName()
                + " where siteId == s parameters Long s";
        // Negative site ids match no real site. Two rows belong to -10 and one to -11.
        for (long site : new long[] {-10L, -10L, -11L}) {
            Crawler_PluginConfigTable config = new Crawler_PluginConfigTable();
            config.setSiteId(site);
            config.setName("jds-plugin");
            dao.saveOrUpdate(config);
        }
        Crawler_PluginConfigTable moved = new Crawler_PluginConfigTable();
        moved.setSiteId(-12L);
        dao.updateSiteId(Crawler_PluginConfigTable.class, -10L, moved);
        // No match gives null, not an empty list.
        assertNull(dao.findByQueryWithParams(configs, -10L));
        assertEquals(2, dao.countByQueryWithParams(configs, -12L));
        assertEquals(1, dao.countByQueryWithParams(configs, -11L));
        // The @BeforeEach query clears only site rows, so these plugin rows are removed here.
        dao.deleteByQuery("select from " + Crawler_PluginConfigTable.class.getName() + " where siteId < 0");
    }

    @Test
    void missingRowsGiveNullOrThrowAndLeaveTheSessionUsable() {
        assertNull(dao.findById(Crawler_SiteTable.class, -1L));
        assertNull(dao.findByQuery(MINE));
        // Unlike findById, deleteById throws on a missing id. The save after it shows the DAO
        // still works.
        assertThrows(JDOObjectNotFoundException.class, () -> dao.deleteById(Crawler_SiteTable.class, -1L));
        save("jds-x", "http://127.0.0.1/x");
        assertEquals(1, dao.countByQuery(MINE));
    }

    @Test
    void nestedCallJoinsTheOpenTransaction() {
        // The save inside begin() joins this transaction, so the rollback undoes it and the count
        // afterwards is 0. The nested call must also leave the outer manager open.
        PersistenceSession outer = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
        try {
            outer.begin();
            save("jds-nested", "http://127.0.0.1/n");
            assertFalse(outer.getManager().isClosed());
            outer.rollback();
        } finally {
            outer.close();
        }
        assertEquals(0, dao.countByQuery(MINE));
    }
}
