/*
 * Stores named string values per site and type as persistent export-table rows, and returns them
 * as a cached name-to-value map. saveValues writes each entry through saveValue, which updates a
 * matching row inside a session transaction or else inserts a new one. It then drops the cached
 * map so the next getValueMap call rebuilds it from queryByType. Cache keys join the CDE log type
 * name, the site id and the type with ">".
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataExportTable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

public final class CrawlDataStore implements CrawlDataRepository {

    private AppContext services;

    public CrawlDataStore(AppContext services) {
        this.services = services;
    }

    @Override
    public void saveValues(Long siteId, Long rulesVerId, String type, Map<String, String> datas) {
        for (String name : datas.keySet()) {
            saveValue(siteId, rulesVerId, type, name, datas.get(name));
        }
        // Evicting only after every entry is written stops getValueMap from returning a map cached
        // before this batch.
        evictCache(siteId, type);
    }

    // Updates the stored value for the name, or creates a new entry if none exists yet.
    private void saveValue(Long siteId, Long rulesVerId, String type, String name, String value) {
        boolean exists = false;
        // The type is inlined as an escaped literal, while the name is bound as a query parameter.
        String filter = "select from " + Crawler_CrawlDataExportTable.class.getName()
                + " where siteId==" + siteId + " & type=='" + quoteLiteral(type) + "' & name==nameParam"
                + " parameters String nameParam";
        PersistenceSession session = SpiderSessionProvider.getInstance().getSession(services.getDao().getPersistenceManagerFactory());
        PersistenceManager pm = session.getPersistenceManager();
        try {
            session.begin();
            List<Crawler_CrawlDataExportTable> result = services.getDao().doFindByQueryWithParams(pm, filter, name);
            if (result != null && !result.isEmpty()) {
                // If several rows share site, type and name, only the first one returned is
                // updated.
                Crawler_CrawlDataExportTable data = result.get(0);
                data.setValue(value);
                data.setUpdateDate(new Date());
                exists = true;
            }
            // If commit is not reached, the finally block rolls back the open transaction before
            // closing the session.
            session.commit();
        } finally {
            if (session.isActive()) {
                session.rollback();
            }
            session.close();
        }
        // The insert runs after the lookup session has closed, through the DAO's own saveOrUpdate.
        if (!exists) {
            Crawler_CrawlDataExportTable data = new Crawler_CrawlDataExportTable();
            data.setValue(value);
            data.setName(name);
            data.setRulesVerId(rulesVerId);
            data.setSiteId(siteId);
            data.setType(type);
            data.setCreateDate(new Date());
            data.setUpdateDate(data.getCreateDate());
            services.getDao().saveOrUpdate(data);
        }
    }

    @Override
    public List<Crawler_CrawlDataExportTable> queryByType(Long siteId, String type) {
        String filter = "select from " + Crawler_CrawlDataExportTable.class.getName()
                + " where siteId==" + siteId + " & type=='" + quoteLiteral(type) + "'";
        return services.getDao().findByQuery(filter);
    }

    private static String quoteLiteral(String value) {
        // A null type becomes "null". Backslashes are doubled before quotes are escaped, so a'b
        // becomes a\'b and the added backslash is not doubled again.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public Map<String, String> getValueMap(Long siteId, String type) {
        String key = LogType.CDE.name() + ">" + siteId + ">" + type;
        Map<String, String> map = null;
        if (services.getCacheManager().getCache().containsKey(key)) {
            // Callers receive the same HashMap instance that was cached, not a copy.
            map = (Map<String, String>) services.getCacheManager().getCache().get(key);
        } else {
            map = new HashMap<String, String>();
            List<Crawler_CrawlDataExportTable> datas = queryByType(siteId, type);
            if (datas != null && !datas.isEmpty()) {
                for (Crawler_CrawlDataExportTable data : datas) {
                    // If two rows share a name, the one returned later overwrites the earlier
                    // value.
                    map.put(data.getName(), data.getValue());
                }
            }
            services.getCacheManager().getCache().put(key, map);
        }
        return map;
    }

    @Override
    public void evictCache(Long siteId, String type) {
        String key = LogType.CDE.name() + ">" + siteId + ">" + type;
        services.getCacheManager().getCache().remove(key);
    }
}
