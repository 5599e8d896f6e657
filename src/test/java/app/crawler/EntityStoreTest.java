package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import javax.jdo.PersistenceManager;

import org.junit.jupiter.api.Test;

import com.evsaro.common.datastore.PersistentEntity;
import com.evsaro.common.datastore.Text;
import com.evsaro.common.jdo.model.FileChunkEntity;
import com.evsaro.common.jdo.model.FileEntity;
import com.evsaro.common.jdo.model.QueueTaskTable;
import com.evsaro.common.jdo.model.StatisticTable;
import com.evsaro.common.jdo.model.SystemConfigTable;
import com.evsaro.crawler.model.*;

/**
 * Every entity is stored through JdoDataStore in H2 and found again by the field that the code filters on;
 * a serialized field comes back with its "serializedField" fetch group, and long texts come back whole.
 */
class EntityStoreTest {

    /**
     * Every row is filtered by this value and must be the only match, so nothing kept in the store
     * may share it.
     */
    private static final Long SITE = -3_303_303L;

    private static final String NAME = "ets-row";

    private final PersistenceDao dao = ConfigFactory.getInstance().getAppContext().getDao();

    @Test
    void everyEntityIsFoundByItsFilterField() throws Exception {
        // entity, the field the code filters on, its value (null: query by the generated id)
        Object[][] rows = {
            {Crawler_SiteTable.class, "name", NAME}, {Crawler_CrawlBotTable.class, "status", NAME},
            {Crawler_CrawlDataDeployTable.class, "siteId", SITE}, {Crawler_CrawlDataExportTable.class, "siteId", SITE},
            {Crawler_CrawlDataLogTable.class, "dependId", SITE}, {Crawler_CrawlDataTable.class, "siteId", SITE},
            {Crawler_CrawlInfoCacheTable.class, "siteId", SITE}, {Crawler_CrawlUrlTable.class, "urlHash", SITE},
            {Crawler_DataRulesTable.class, "rulesVerId", SITE}, {Crawler_DataRulesVerTable.class, "siteId", SITE},
            {Crawler_DeployTable.class, "siteId", SITE}, {Crawler_EmailNoticeTable.class, "siteId", SITE},
            {Crawler_FileDownloadStatusTable.class, "siteId", SITE}, {Crawler_HttpInterTable.class, "name", NAME},
            {Crawler_HttpRequestTable.class, "name", NAME}, {Crawler_PluginConfigTable.class, "name", NAME},
            {Crawler_PluginTable.class, "id", null}, {Crawler_QueueTable.class, "name", NAME},
            {Crawler_ScheduleTable.class, "taskName", NAME}, {Crawler_StatisticTable.class, "siteId", SITE},
            {Crawler_UrlCheckTable.class, "name", NAME}, {Crawler_WebhooksTable.class, "id", SITE},
            {FileChunkEntity.class, "fileId", SITE}, {FileEntity.class, "id", null},
            {QueueTaskTable.class, "queueKey", NAME}, {StatisticTable.class, "statisticType", NAME},
            {SystemConfigTable.class, "name", NAME},
        };
        for (Object[] row : rows) {
            Class<?> type = (Class<?>) row[0];
            String field = (String) row[1];
            Object value = row[2];
            Object entity = type.getDeclaredConstructor().newInstance();
            if (value != null) {
                // The setter is found by the exact class of the value, so it must take Long or
                // String, not a primitive.
                String setter = "set" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
                type.getMethod(setter, value.getClass()).invoke(entity, value);
            }
            dao.saveOrUpdate(entity);
            Object id = ((PersistentEntity) entity).primaryKey();
            assertNotNull(id, type.getSimpleName());
            // With no value set, the generated key becomes the filter value.
            value = value == null ? id : value;
            // The JDOQL parameter is declared with the value's class name, so the filter field
            // must have that type.
            List<Object> found = dao.findByQueryWithParams("select from " + type.getName() + " where " + field
                    + " == p parameters " + value.getClass().getName() + " p", value);
            assertNotNull(found, type.getSimpleName());
            // A leftover row with the same value would make this 2, which is why each row is
            // deleted right after its check.
            assertEquals(1, found.size(), type.getSimpleName());
            assertEquals(id, ((PersistentEntity) found.get(0)).primaryKey(), type.getSimpleName());
            dao.deleteById(type, id);
        }
    }

    @Test
    void serializedFieldAndLongTextsComeBackWhole() {
        // The text is 2,900 characters; the doubled fields hold 5,800.
        String longText = "0123456789".repeat(290);
        Crawler_CrawlDataTable data = new Crawler_CrawlDataTable();
        data.setSiteId(SITE);
        data.setCrawlUrl("http://127.0.0.1/" + longText);
        data.setData(new Text(longText + longText));
        dao.saveOrUpdate(data);
        Crawler_DataRulesTable rule = new Crawler_DataRulesTable();
        rule.setRulesVerId(SITE);
        rule.setJavascriptFilter(longText + longText);
        rule.setExcludeHtmlTags(new String[] {"script", "style"});
        dao.saveOrUpdate(rule);

        PersistenceSession session = SpiderSessionProvider.getInstance().getSession(
                dao.getPersistenceManagerFactory());
        PersistenceManager pm = session.getManager();
        Crawler_CrawlDataTable readData;
        Crawler_DataRulesTable readRule;
        try {
            // The group puts both serialized members into the fetch plan, so the detached copies
            // carry them.
            pm.getFetchGroup(Crawler_CrawlDataTable.class, "serializedField").addMember("data");
            pm.getFetchGroup(Crawler_DataRulesTable.class, "serializedField").addMember("excludeHtmlTags");
            pm.getFetchPlan().addGroup("serializedField");
            readData = pm.detachCopy(dao.findByIdQuietly(pm, Crawler_CrawlDataTable.class, data.getId()));
            List<Crawler_DataRulesTable> rules = dao.doFindByQueryWithParams(pm, "select from "
                    + Crawler_DataRulesTable.class.getName() + " where rulesVerId==p parameters Long p", SITE);
            readRule = pm.detachCopy(rules.get(0));
        } finally {
            // The assertions run on the detached copies after the session is closed.
            session.close();
        }
        assertEquals(longText + longText, readData.getData().getValue());
        assertEquals("http://127.0.0.1/" + longText, readData.getCrawlUrl());
        assertEquals(longText + longText, readRule.getJavascriptFilter());
        assertEquals("style", readRule.getExcludeHtmlTags()[1]);
        dao.deleteById(Crawler_CrawlDataTable.class, data.getId());
        dao.deleteById(Crawler_DataRulesTable.class, rule.getId());
    }
}
