/*
 * Exports crawl data export records by site and imports them with their keys remapped. On import
 * each record is moved to its new site through idChangesMap, matched to a stored record of the
 * same site, name and type, then updated or inserted. Its old-to-new id pair is then recorded
 * under this table's key. Records whose site has no mapping are skipped, so site mappings must
 * already be in idChangesMap.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataExportTable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CrawlDataExportSync extends PagedXmlDataSupport implements DataHandler {

    public static final String tableName = Crawler_CrawlDataExportTable.class.getName();

    @Override
    public String getKey() {
        return tableName;
    }

    @Override
    public String buildIdQuery(Long siteId) {
        // Without a siteId the query spans the whole table; importData uses the site form, e.g.
        // siteId 12 gives "select from <table> where siteId==12", and appends a name filter.
        String query = "select from " + getKey();
        if (siteId != null) {
            query += " where siteId==" + siteId;
        }
        return query;
    }

    @Override
    public String buildIdsQuery(Long[] siteIds) {
        // The ids are not inlined; the :p parameter must be bound to them when the query runs.
        return "select from " + getKey() + " where :p.contains(siteId)";
    }

    @Override
    public void writeData(ZipWriter zipWriter, Long[] siteIds, Map<String, Integer> recordCountMap, boolean exportAll) throws IOException, TimeBudgetExceededException {
        // exportAll has no effect here; export is scoped by siteIds alone.
        exportData(zipWriter, siteIds, recordCountMap);
    }

    @Override
    // ----------------- 数据导入 ------------------------
    public void importData(String xmlDataResult, Long siteId, Map<String, Map<Long, Long>> idChangesMap) throws TimeBudgetExceededException {
        List<Crawler_CrawlDataExportTable> dataExportList = parseXmlList(xmlDataResult);
        if (dataExportList == null || dataExportList.isEmpty()) {
            return;
        }
        PersistenceDao persistence = context.getDao();
        for (Crawler_CrawlDataExportTable dataExport : dataExportList) {
            // pk cache
            Long originalId = dataExport.getId();

            // originalId is kept before setId overwrites it, because it keys the mapping written
            // at the end; a null or unmapped site skips the record.
            Long newSiteId = getCachedId(SiteTableDao.siteTableClassName, idChangesMap, dataExport.getSiteId());
            if (dataExport.getSiteId() == null || newSiteId == null) {
                continue;
            }

            // look up an existing record by site, type and name
            String query = buildIdQuery(newSiteId);
            query += " & name==nameParam parameters String nameParam";
            // Name is a bound parameter; several rows may share site and name, so type is compared
            // below, and Objects.equals also pairs two null types.
            List<Crawler_CrawlDataExportTable> dataExportsExists = persistence.findByQueryWithParams(query, dataExport.getName());
            Crawler_CrawlDataExportTable dataExportExisted = null;
            if (dataExportsExists != null) {
                for (Crawler_CrawlDataExportTable candidate : dataExportsExists) {
                    if (Objects.equals(candidate.getType(), dataExport.getType())) {
                        dataExportExisted = candidate;
                        break;
                    }
                }
            }
            // Reusing the stored id makes this an update; clearing it forces an insert instead of
            // keeping the exported id.
            if (dataExportExisted != null) {
                dataExport.setId(dataExportExisted.getId());
            } else {
                dataExport.setId(null);
            }

            // fk
            Long newRulesVerId = getCachedId(RulesVerKind.kindName, idChangesMap, dataExport.getRulesVerId());
            // An unmapped rules version keeps its exported id.
            if (newRulesVerId != null) {
                dataExport.setRulesVerId(newRulesVerId);
            }
            dataExport.setSiteId(newSiteId);

            // sync (save or update)
            if (dataExport.getId() == null) {
                persistence.saveOrUpdate(dataExport);
            } else {
                persistence.update(dataExport);
            }

            // cache the id changes
            Long newDataExportId = dataExport.getId();
            // Example: exported id 7 stored as 40 records 7 to 40.
            putCachedId(idChangesMap, getKey(), originalId, newDataExportId);
        }
        // Cancellation is checked once, after the whole loop.
        throwIfCancelled();
    }
}
