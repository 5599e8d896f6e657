/*
 * Deletes crawled-data rows in batches and keeps the per-site crawl-data (CD) statistic in step
 * with what was removed. runBatch builds a query from the caller's where clause, an optional
 * siteId and bound parameters, deletes through one of three DAO paths, then lowers the site's CD
 * counter by the deleted count. run either re-records the statistic for one site or, with no site,
 * resets the counter and deletes every stored CD statistic row.
 */
package app.crawler;

import com.evsaro.common.jdo.model.StatisticTable;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;

import java.util.List;
import java.util.Map;

/**
 * Task to clean out crawled data
 */
public final class CrawlDataCleaner extends AbstractCleaner implements CleanupJob {

    @Override
    public boolean runBatch(int batchSize, Map<String, Object> params) {
        String siteId = (String)params.get("siteId");
        String where = (String)params.get("where");
        Object[] objs = (Object[])params.get("whereParams");
        
        PersistenceDao pdao = context.getDao();
        
        Long count = 0L;
        // When the context supports range deletes, the query selects whole rows and the DAO
        // deletes the first batchSize of them; a batchSize of 0 becomes Integer.MAX_VALUE, so the
        // range has no limit.
        if (context.isQueryDeleteSupported()) {
            String query = "select from " + Crawler_CrawlDataTable.class.getName() + " where " + where;
            if (null != siteId && !"".equals(siteId)) {
                // siteId is appended without quotes and is compared as a number, e.g. "42" adds "
                // && siteId==42".
                query += (" && siteId==" + siteId);
            }
            
            count = pdao.deleteRangeByQuery(query, 0, batchSize == 0 ? Integer.MAX_VALUE : batchSize, objs);
        } else {
            if (batchSize == 0) {
                String query = "DELETE from " + Crawler_CrawlDataTable.class.getName() +" where " + where;
                if (null != siteId && !"".equals(siteId)) {
                    query += (" && siteId==" + siteId);
                }
                
                count = pdao.deleteByQueryWithParams(query, objs);
            } else {
                // With a limit but no range delete, at most batchSize ids are fetched first and
                // then deleted by id list in a second statement bound to :p.
                String query = "select id from " + Crawler_CrawlDataTable.class.getName() +" where " + where;
                
                if (null != siteId && !"".equals(siteId)) {
                    query += (" && siteId==" + siteId);
                }
                
                List<Long> list = pdao.findByQueryRangeWithParams(query, 0, batchSize, objs);
                if (null != list && !list.isEmpty()) {
                    query = "DELETE from " + Crawler_CrawlDataTable.class.getName() +" where :p.contains(id) order by createDate desc";
                
                    count = pdao.executeUpdateByList(query, list);
                }
            }
        }
        
        AppLogger.info(Messages.getMessage("data.remove.count", count));
        
        boolean success = true;
        if (null == count || count.longValue() == 0) {
            success = false;
        } else {
            // The counter is incremented by the negated count, e.g. 25 deleted rows for site "42"
            // add -25 to that site's CD value.
            context.getCounterStore().increment(-count.intValue(), StatisticType.CD.name(), siteId);
        }
        
        return success;
    }
    
    /**
     * A non-empty siteId is parsed with Long.valueOf, which throws NumberFormatException for a
     * non-numeric value.
     */
    @Override
    public void run(Map<String, Object> params) {
        
        String siteId = (String)params.get("siteId");
        Long longSiteId = null;
        if (null != siteId && !"".equals(siteId)) {
            longSiteId = Long.valueOf(siteId);
        }
        
        if (null != longSiteId) {
            StatisticRecounter cd = context.getStatisticRecounter();
            cd.recordStatistic(longSiteId, Crawler_CrawlDataTable.class.getName(), StatisticType.CD.name(), longSiteId.toString(), 0);
        } else {
            // With no site, the CD counter is reset and each persisted CD statistic row is deleted
            // one at a time.
            context.getCounterStore().reset(StatisticType.CD.name());
            
            PersistenceDao pdao = context.getDao();
            String query = "select from " + StatisticTable.class.getName() + " where statisticType=='" 
                    + StatisticType.CD.name() + "'";
            
            List<StatisticTable> list = pdao.findByQuery(query);
            if (null == list || list.isEmpty()) {
                return;
            }
            
            for (StatisticTable table : list) {
                pdao.deleteByObject(table);
            }
        }
    }
}
