package app.crawler;

import com.evsaro.common.jdo.model.StatisticTable;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;

import java.util.List;
import java.util.Map;

public final class CrawlDataCleaner extends AbstractCleaner implements CronJob{

	@Override
	public boolean shouldRun(int limit, Map<String, Object> params) {
		String siteId = (String) params.get("siteId");
		String where = (String) params.get("where");
		Object[] whereParams = (Object[]) params.get("whereParams");
		DataAccess dataAccess = StorageService.getDataAccess();
		
		Long count = 0l;
		
		if(StorageService.isSqlSupported()){
			String queryString = "select from " + Crawler_CrawlDataTable.class.getName() + " where " + where;
			
			if (siteId != null && !"".equals(siteId))
				queryString += " && siteId==" + siteId;
			count = dataAccess.countByQuery(queryString, 0, limit, whereParams);
		}else{
			if (limit == 0) {
				String queryString = "DELETE from " + Crawler_CrawlDataTable.class.getName() + " where " + where;
				if (siteId != null && !"".equals(siteId))
					queryString += " && siteId==" + siteId;
				count = dataAccess.deleteByQuery(queryString, whereParams);
			}else {
				String queryString = "select id from " + Crawler_CrawlDataTable.class.getName() + " where " + where;
				
				if (siteId != null && !"".equals(siteId))
					queryString += " && siteId==" + siteId;
				
				@SuppressWarnings("unchecked")
				List<Long> ids = (List<Long>) dataAccess.queryPage(queryString, 0, limit, whereParams);
				if (ids != null && !ids.isEmpty()) {
					String delSql = "DELETE from " + Crawler_CrawlDataTable.class.getName() + " where :p.contains(id) order by createDate desc";
					count = dataAccess.deleteByIds(delSql, ids);
				}
			}
		}
		
		AppLogger.info(Messages.getMessage("data.remove.count", count));
		
		// true when records were removed
		boolean hasRemoved = true;
		if(count != null && count != 0){
			StorageService.getStatisticService().updateStatistic(-count.intValue(), StatisticType.CD.name(), siteId);
		} else {
			hasRemoved = false;
		}
		
		return hasRemoved;
	}
	
	@Override
	public void run(Map<String, Object> params) {
		String siteId = (String) params.get("siteId");
		Long siteIdl = siteId != null ? Long.valueOf(siteId) : null;
		if(siteIdl != null){
			StorageService.getMetrics().getRecorder().record(siteIdl, Crawler_CrawlDataTable.class.getName(), StatisticType.CD.name(), siteIdl.toString(), 0);
			return;
		}
		StorageService.getStatisticService().resetStatistic(StatisticType.CD.name());
		DataAccess dataAccess = StorageService.getDataAccess();
		
		String queryString = "select from " + StatisticTable.class.getName() + " where statisticType=='" + StatisticType.CD.name() + "'";
		List<StatisticTable> stats = dataAccess.queryAll(queryString);
		if(stats != null && !stats.isEmpty()){
			for (StatisticTable statisticTable : stats) {
				dataAccess.delete(statisticTable);
			}
		}
		
	}

}
