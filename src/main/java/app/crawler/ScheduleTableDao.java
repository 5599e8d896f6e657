/*
 * Exports and imports schedule records per site. Import parses the XML, maps each record's site id
 * to the destination site through the key cache, then updates the newest matching schedule or adds
 * a new one.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_ScheduleTable;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class ScheduleTableDao extends PagedXmlDataSupport implements DataHandler{

	public static final String tableName = Crawler_ScheduleTable.class.getName();
	
	@Override
	public String getKey() {
		return tableName;
	}

	@Override
	public String buildIdQuery(Long siteId) {
		// For site 7 this yields "select from <class name> where siteId==7"; a null site id
		// selects every schedule.
		StringBuilder query = new StringBuilder("select from ").append(getKey());
		if(siteId != null){
			query.append(" where siteId==").append(siteId);
		}
		return query.toString();
	}
	
	@Override
	public String buildIdsQuery(Long[] siteIds) {
		StringBuilder query = new StringBuilder("select from ").append(getKey());
		query.append(" where").append(" :p.contains(siteId)");
		return query.toString();
	}
	
	@Override
	public void writeData(ZipWriter exports, Long[] siteIds, Map<String, Integer> status, boolean isDeleted) throws IOException, TimeBudgetExceededException {
		exportData(exports, siteIds, status);
	}
	
	@Override
	public void importData(String content, Long destSite, Map<String, Map<Long, Long>> keys) throws TimeBudgetExceededException {
		List<Crawler_ScheduleTable> schedules = parseXmlList(content);
		if(schedules != null && !schedules.isEmpty()){
			CronScheduleService cronScheduleService = new CronScheduleService(context);
			PersistenceDao dataAccess = context.getDao();
			for (Crawler_ScheduleTable schedule : schedules) {
				Long siteId = getCachedId(SiteTableDao.siteTableClassName, keys, schedule.getSiteId());
				// Records whose site id is null or has no mapping in keys are skipped without
				// notice.
				if(schedule.getSiteId() != null && siteId != null) {
					schedule.setSiteId(siteId);
					String queryString = buildIdQuery(siteId);
					// Since siteId is non-null here, the base query already has a where clause, so
					// the task name and schedule time conditions go after it.
					if(queryString.indexOf(" where ") == -1) {
						queryString += " where ";
					} else {
						queryString += " & ";
					}
					queryString += "taskName==:taskNameParam && scheduleTime==:scheduleTimeParam order by createDate desc";
					List<Crawler_ScheduleTable> scheduleTableOldList = dataAccess.findByQueryWithParams(queryString, schedule.getTaskName(), schedule.getScheduleTime());
					// A match on site, task name and schedule time keeps its id (the newest by
					// createDate if several) and is updated; otherwise the id is cleared so
					// addTask creates a new record.
					if(scheduleTableOldList != null && !scheduleTableOldList.isEmpty()) {
						schedule.setId(scheduleTableOldList.get(0).getId());
						schedule.setUpdateDate(new Date());
						cronScheduleService.updateTask(schedule);
					} else {
						schedule.setId(null);
						cronScheduleService.addTask(schedule);
					}
				}
			}
			// Cancellation is checked once, after the whole list has been written.
			throwIfCancelled();
		}
	}
}
