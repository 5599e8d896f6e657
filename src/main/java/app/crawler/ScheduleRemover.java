/*
 * Deletes schedule records in batches, for one site when a siteId param is given, otherwise for
 * all sites.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_ScheduleTable;

import java.util.Map;

/**
 * 清理定时任务
 */
public final class ScheduleRemover extends AbstractCleaner implements CleanupJob {

    @Override
    public boolean runBatch(int batchSize, Map<String, Object> params) {
        // schedule query
        String siteId = (String) params.get("siteId");
        // siteId comes from params as a string; null or empty leaves the query unfiltered.
        String query = "select from " + Crawler_ScheduleTable.class.getName();
        if (siteId != null && !"".equals(siteId)) {
            query += " where siteId==" + siteId;
        }

        // a batch size of 0 deletes all, otherwise a batch is deleted
        PersistenceDao persistence = context.getDao();
        Long recordCount = 0L;
        if (batchSize == 0) {
            recordCount = persistence.deleteByQuery(query);
        } else {
            // Example: batchSize 500 deletes the range 0 to 500 of the matches; true is returned
            // while any were removed, so another batch may remain.
            recordCount = persistence.deleteRangeByQuery(query, 0, batchSize);
        }
        AppLogger.info(Messages.getMessage("data.remove.count", recordCount));

        // has records
        return recordCount != null && recordCount != 0;
    }

    @Override
    public void run(Map<String, Object> params) {
    }

}
