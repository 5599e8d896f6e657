/*
 * Deletes crawl-data-log rows that match a caller-supplied filter, optionally narrowed to one
 * site, then lowers the cached per-site counter by the number of rows removed. The parameter map
 * carries the keys "siteId", "where" and "whereParams". runBatch picks one of three delete
 * strategies, depending on what the store supports and whether a batch size is set. run resets
 * statistics: for a single site it recounts them, and for all sites it clears the counter and
 * deletes every stored CDL statistic row.
 */
package app.crawler;

import com.evsaro.common.jdo.model.StatisticTable;
import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

import java.util.List;
import java.util.Map;

public final class CrawlDataLogCleaner extends AbstractCleaner implements CleanupJob {
    
	@Override
	public boolean runBatch(int batchSize, Map<String, Object> map) {
        // "where" is a query fragment appended after "where", and "whereParams" holds the values
        // bound to its placeholders.
        String siteId = (String)map.get("siteId");
        String filter = (String)map.get("where");
        Object[] parameters = (Object[])map.get("whereParams");
        
        PersistenceDao dataAccess = context.getDao();
        Long count = 0L;
        
        // Without query-delete support, a zero batch size deletes every match in one statement;
        // otherwise up to batchSize ids are selected first and then deleted by list.
        if (context.isQueryDeleteSupported()) {
            String sql = "select from " + Crawler_CrawlDataLogTable.class.getName() + " where " + filter;
            if (siteId != null && !"".equals(siteId)) {
                sql += (" && siteId==" + siteId);
            }
            
            // A batchSize of 0 means no limit and becomes Integer.MAX_VALUE; a batchSize of 500
            // deletes at most the range 0 to 500.
            count = dataAccess.deleteRangeByQuery(sql, 0, batchSize == 0 ? Integer.MAX_VALUE : batchSize, parameters);
        } else {
            if (batchSize == 0) {
                String sql = "DELETE from " + Crawler_CrawlDataLogTable.class.getName() + " where " + filter;
                if (siteId != null && !"".equals(siteId)) {
                    sql += (" && siteId==" + siteId);
                }
                
                count = dataAccess.deleteByQueryWithParams(sql, parameters);
            } else {
                List<Long> ids = null;
                String sql = "select id from " + Crawler_CrawlDataLogTable.class.getName() + " where " + filter;
                if (siteId != null && !"".equals(siteId)) {
                    sql += (" && siteId==" + siteId);
                }
                
                ids = dataAccess.findByQueryRangeWithParams(sql, 0, batchSize, parameters);
                // When the id select matches nothing, no delete runs and count stays 0.
                if (ids != null && !ids.isEmpty()) {
                    sql = "DELETE from " + Crawler_CrawlDataLogTable.class.getName() + " where :p.contains(id) order by createDate desc";
                    count = dataAccess.executeUpdateByList(sql, ids);
                }
            }
        }
        
        AppLogger.info(Messages.getMessage("data.remove.count", count));
        
        // Returns true only when at least one row was deleted; a null or zero count yields false
        // and leaves the counter untouched.
        boolean shouldUpdate = true;
        if (count != null && count != 0L) {
            CounterStore cache = context.getCounterStore();
            // The counter is keyed by the CDL target and by siteId, which may be null when no site
            // was given.
            cache.increment(-count.intValue(), LogTarget.CDL.name(), siteId);
        } else {
            shouldUpdate = false;
        }
        
        return shouldUpdate;
    }

	@Override
	public void run(Map<String, Object> map) {
        String siteId = (String)map.get("siteId");
        // A null or empty siteId selects the all-sites branch; a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        Long siteKey = siteId != null && !"".equals(siteId) ? Long.valueOf(siteId) : null;
        
        if (siteKey != null) {
            StatisticRecounter recorder = context.getStatisticRecounter();
            recorder.recordStatistic(
            		siteKey, 
            		Crawler_CrawlDataLogTable.class.getName(),
            		LogTarget.CDL.name(), 
            		siteKey.toString(), 0);
        } else {
            // The cached counter is reset first, then each StatisticTable row of type CDL is
            // deleted one object at a time.
            CounterStore statisticCache = context.getCounterStore();
            statisticCache.reset(LogTarget.CDL.name());
        
            PersistenceDao dataAccess = context.getDao();
            String sql = "select from " + StatisticTable.class.getName() + " where statisticType=='" + LogTarget.CDL.name() + "'";
            List<StatisticTable> list = dataAccess.findByQuery(sql);
            if (list != null && !list.isEmpty()) {
                for (StatisticTable statisticTable : list) {
                    dataAccess.deleteByObject(statisticTable);
                }          
            }
        }
    }
}
