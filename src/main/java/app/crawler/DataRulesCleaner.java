/*
 * Cleanup job for data rules. runBatch finds rule-version rows, optionally for one site, and
 * deletes every rule row linked to those versions one at a time. run only queues a
 * CrawlInfoCleaner with the same siteId.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DataRulesCleaner extends AbstractCleaner implements CleanupJob {

	@Override
	public boolean runBatch(int maxCount, Map<String, Object> params) {
		final String siteId = (String) params.get("siteId");
		String filter = "select from " +
				Crawler_DataRulesTable.class.getName() +
				((siteId == null || "".equals(siteId)) ? "" : " where siteId==" + siteId);
		final PersistenceDao dao = context.getDao();
		// An absent or empty siteId matches versions of all sites. Finding no versions means there
		// is nothing to delete.
		List<Crawler_DataRulesVerTable> vers = dao.findByQuery("select from " + Crawler_DataRulesVerTable.class.getName() +
						((siteId == null || "".equals(siteId)) ? "" : " where siteId==" + siteId));
		if (vers == null || vers.isEmpty()) {
			return false;
		}
		final List<Long> verIds = new ArrayList<Long>();
		for (Crawler_DataRulesVerTable ver : vers) {
			verIds.add(ver.getId());
		}
		// Rules are matched by rulesVerId against the collected version ids, passed as the list
		// parameter.
		List<Crawler_DataRulesTable> rules = dao.findByQueryWithList("select from " + Crawler_DataRulesTable.class.getName() +
				" where :p.contains(rulesVerId)", verIds);
		Long dels = 0L;
		if (rules == null || rules.isEmpty()) {
			return false;
		}
		for (Crawler_DataRulesTable rule : rules) {
			dao.deleteByObject(rule);
			dels++;
		}		
		AppLogger.debug(Messages.get("data.remove.count", dels));
		// Every path returns false, whatever was deleted.
		return false;
	}

	@Override
	public void run(Map<String, Object> params) {
		final QueryParams qParams = new QueryParams();
		// The queued QueryParams names a CrawlInfoCleaner as its row handler, not this class.
		qParams.setRowHandler(new CrawlInfoCleaner());
		qParams.putParam("siteId", params.get("siteId"));
		context.getMessageQueue().submit(qParams);
	}
}
