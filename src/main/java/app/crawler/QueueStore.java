/*
 * Exports and imports queue rows. On export it writes the whole table only for a full export, and
 * otherwise removes its key from dataStatus. On import it parses rows from an XML file and
 * inserts, as new rows with fresh dates, only those whose name is not already stored, then resets
 * the task config.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_QueueTable;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class QueueStore extends PagedXmlDataSupport implements DataHandler {

	public static final String tableName = Crawler_QueueTable.class.getName();
	
	@Override
	public String getKey() {
		return tableName;
	}

	@Override
	public String buildIdQuery(Long id) {
		// The id is ignored and the query selects the whole table; importData appends its own
		// where clause to it.
		return "select from " + getKey();
	}

	@Override
	public String buildIdsQuery(Long[] ids) {
		return null;
	}

	@Override
	public void writeData(ZipWriter writer, Long[] ids, Map<String, Integer> dataStatus, boolean all) 
			throws IOException, TimeBudgetExceededException {
		if (!all) {
			dataStatus.remove(tableName);
			return;
		}
		exportData(writer, null, dataStatus);
	}

	@Override
	public void importData(String path, Long cusId, Map<String, Map<Long, Long>> oldSiteIDs)
			throws TimeBudgetExceededException {
		List<Crawler_QueueTable> queues = parseXmlList(path);
		// Import does nothing when the file yields no rows or the system config is not enabled.
		if (queues == null || queues.isEmpty() ||
				!context.getSystemConfig().isEnabled()) {
			return;
		}

		String selectSQL = buildIdQuery(null);
		SystemConfig configSvc = context.getSystemConfig();
		// Import is also skipped when no URL is configured.
		if (configSvc.getUrl() == null) {
			return;
		}
		PersistenceDao dao = context.getDao();
		for (Crawler_QueueTable queue : queues) {
			List<?> existing = dao.findByQueryWithParams(selectSQL + " where name==nameParam parameters String nameParam", queue.getName());
			if (existing == null || existing.isEmpty()) {
				// Clearing the id lets the store assign a new one, and rows whose name already
				// exists are left untouched.
				queue.setId(null);
				queue.setCreateDate(new Date());
				queue.setUpdateDate(queue.getCreateDate());
				dao.saveOrUpdate(queue);
			}
		}
		context.getTaskConfig().reset();
		// Cancellation is checked only once, after every row has been handled.
		throwIfCancelled();
	}
	
}
