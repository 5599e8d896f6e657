/*
 * Exports HTTP interface definitions without a site filter and imports them matched by name alone.
 * Import reuses the id of the first stored definition with that name or inserts a new one. It
 * stamps the import time as the update date, caches the url under the new id, and records the
 * old-to-new id pair under this table's key.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_HttpInterTable;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpInterSync extends PagedXmlDataSupport implements DataHandler {

    public static final String tableName = Crawler_HttpInterTable.class.getName();

    @Override
    public String getKey() {
        return tableName;
    }

    @Override
    public String buildIdQuery(Long x) {
        // The argument is ignored, so the query always spans the whole table.
        return "select from " + getKey();
    }

    @Override
    public String buildIdsQuery(Long[] x) {
        return null;
    }

    @Override
    public void writeData(ZipWriter zipWriter, Long[] siteIds, Map<String, Integer> recordCountMap,
            boolean exportAll) throws IOException, TimeBudgetExceededException {
        Map<String, Object> eqFieldsMap = new HashMap<String, Object>();
        if (!exportAll) {
            // Unless exportAll is set, url mapped to null goes to exportPages as a field-equality
            // entry; null replaces siteIds.
            eqFieldsMap.put("url", null);
        }

        // export the http interface table
        exportPages(zipWriter, null, recordCountMap, eqFieldsMap);
    }

    @Override
    public void importData(String resultXml, Long siteId, Map<String, Map<Long, Long>> idChangesMap) throws TimeBudgetExceededException {
        List<Crawler_HttpInterTable> interDefList = parseXmlList(resultXml);
        if (interDefList == null || interDefList.isEmpty()) {
            return; // ignore
        }
        String tableName = getKey();
        PersistenceDao persistence = context.getDao();
        for (Crawler_HttpInterTable interDef : interDefList) {
            // pk cache
            Long originalId = interDef.getId();

            // The base query has no where clause, so the name filter adds its own; with duplicate
            // names the first row wins.
            String query = buildIdQuery(null);
            query += " " + " where name==nameParam parameters String nameParam";
            List<Crawler_HttpInterTable> interDefsExists = persistence.findByQueryWithParams(query, interDef.getName());
            if (interDefsExists != null && !interDefsExists.isEmpty()) {
                interDef.setId(interDefsExists.get(0).getId());
            } else {
                interDef.setId(null);
            }

            // The exported update date is always replaced by the import time.
            interDef.setUpdateDate(new Date());

            // sync (save or update)
            if (interDef.getId() == null) {
                persistence.saveOrUpdate(interDef);
            } else {
                // The reassignment matters: the id and url read below come from the returned
                // object.
                interDef = persistence.update(interDef);
            }

            // cache the id changes
            Long newInterDefId = interDef.getId();
            // getId() must be non-null here, or toString throws.
            context.getCacheManager().getCache().put(interDef.getId().toString(), interDef.getUrl());
            putCachedId(idChangesMap, tableName, originalId, newInterDefId);
        }
        throwIfCancelled();
    }
}
