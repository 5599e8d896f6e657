/*
 * Exports and imports crawl URL rows during site data transfer. Queries select the table by its
 * class name, optionally filtered by site. Import parses an XML list, remaps each row's site id
 * through the id maps, then inserts or updates the row. Rows whose site has no mapping are
 * skipped.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class CrawlUrlDao extends PagedXmlDataSupport
        implements DataHandler {
    @Override
    public String getKey() {
        return Crawler_CrawlUrlTable.class.getName();
    }

    @Override
    public String buildIdQuery(Long siteId) {
        String purl = "select from " + getKey();
        // A null siteId selects every row; siteId 7 gives "... where siteId==7".
        if (siteId != null) purl = purl + " where siteId==" + siteId;
        return purl;
    }

    @Override
    public String buildIdsQuery(Long[] siteIds) {
        // The ids are not embedded here; the query holds a :p parameter, which is expected to be
        // bound to the id collection.
        return "select from " + getKey() + " where :p.contains(siteId)";
    }

    @Override
    public void writeData(ZipWriter zip, Long[] siteIds, Map<String, Integer> checkpointMap, boolean withSensitive) throws IOException, TimeBudgetExceededException {
        exportData(zip, siteIds, checkpointMap);
    }

    @Override
    public void importData(String dataContent, Long siteId, Map<String, Map<Long, Long>> idMaps) throws TimeBudgetExceededException {
        List<Crawler_CrawlUrlTable> tables = parseXmlList(dataContent);
        if (tables == null || tables.isEmpty())
            return;
        PersistenceDao dao = context.getDao();
        for (Crawler_CrawlUrlTable row : tables) {
            // This looks up the new site id that the import assigned to the row's old site id.
            Long parentId = getCachedId(SiteTableDao.siteTableClassName, idMaps, row.getSiteId());
            if (row.getSiteId() == null || parentId == null)
                continue;
            // a row moved to another site is inserted as a new one
            if (!row.getSiteId().equals(parentId))
                row.setId(null);
            row.setSiteId(parentId);
            // A row without an id is inserted and counted under CU for its new site. A row with an
            // id is updated in place.
            if (row.getId() == null) {
                dao.saveOrUpdate(row);
                context.getCounterStore().increment(1, LogTarget.CU.name(), row.getSiteId().toString());
                continue;
            }
            dao.update(row);
        }
        // Cancellation is checked once, after every row has been handled.
        throwIfCancelled();
    }
}
