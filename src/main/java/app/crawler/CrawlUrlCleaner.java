/*
 * Removes crawl URL records in batches and keeps the CU counter in step with what was removed. run
 * either recounts CU statistics for one site, or resets the CU counter and deletes every stored CU
 * statistic row.
 */
package app.crawler;

import com.evsaro.common.jdo.model.StatisticTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CrawlUrlCleaner extends AbstractCleaner implements CleanupJob {

	@Override
	public boolean runBatch(int batchSize, Map<String, Object> params) {
		String siteId = (String) params.get("siteId");
		String queryString = "select from " + Crawler_CrawlUrlTable.class.getName();
		// An empty or missing siteId leaves the query unfiltered, so the batch covers every site.
		if ((siteId != null) && (!"".equals(siteId))) {
			queryString = queryString + " where siteId==" + siteId;
		}

		PersistenceDao da = context.getDao();
		Long count = 0L;
		// A batchSize of 0 deletes all matching rows in one call; otherwise only the first
		// batchSize matches (range 0 to batchSize) go in this call.
		if (batchSize == 0) {
			count = da.deleteByQuery(queryString);
		} else {
			count = da.deleteRangeByQuery(queryString, 0, batchSize);
		}
		String msg = Messages.format("data.remove.count", new Object[] { count });
		AppLogger.info(msg);

		// The result is true only while rows were deleted, so a caller can repeat batches until it
		// returns false.
		boolean flag = true;
		if ((count == null) || (count.longValue() == 0L)) {
			flag = false;
		}

		if (flag) {
			// The counter gets the negative of the deleted count; for example, 500 deleted lowers
			// the site's CU count by 500.
			context.getCounterStore().increment(-count.intValue(), StatisticType.CU.name(), siteId);
		}

		return flag;
	}

	@Override
	public void run(Map<String, Object> params) {
		String siteId = (String) params.get("siteId");
		Long key = null;
		if ((siteId != null) && (!"".equals(siteId))) {
			key = Long.valueOf(siteId);
		}
		// With a site id only that site's CU statistic is recomputed, and the global reset below
		// is skipped.
		if (key != null) {
			context.getStatisticRecounter().recordStatistic(key, Crawler_CrawlUrlTable.class.getName(), StatisticType.CU.name(), key.toString(), 0);

			return;
		}

		// Without a site, the CU counter is reset first and then each persisted CU statistic row
		// is deleted one by one.
		context.getCounterStore().reset(StatisticType.CU.name());

		PersistenceDao da = context.getDao();
		String queryString = "select from " + StatisticTable.class.getName() + " where statisticType=='" + StatisticType.CU.name() + "'";

		@SuppressWarnings("rawtypes")
		List list = da.findByQuery(queryString);
		if ((list == null) || (list.isEmpty())) {
			return;
		}

		@SuppressWarnings({ "unchecked" })
		Iterator<StatisticTable> ir = list.iterator();
		while (ir.hasNext()) {
			StatisticTable st = ir.next();
			da.deleteByObject(st);
		}
	}
}
