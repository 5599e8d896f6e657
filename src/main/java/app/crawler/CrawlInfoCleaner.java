/*
 * Cleanup job for crawl data. runBatch deletes cached crawl-info rows, either for one site or for
 * the whole table. run deletes site rows through the site repository, either the given site or
 * every site found.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlInfoCacheTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;
import java.util.Map;

public final class CrawlInfoCleaner extends AbstractCleaner implements CleanupJob {

	@Override
	public boolean runBatch(int maxCount, Map<String, Object> params){
		
		String siteId = (String) params.get("siteId");
		final String filter = "select from " +
				Crawler_CrawlInfoCacheTable.class.getName() +
				(!(siteId != null && !"".equals(siteId)) ? "" : " where siteId==" + siteId);
		final PersistenceDao dao = context.getDao();
		Long dels = 0L;
		// maxCount 0 means no limit. Otherwise only the first maxCount matches are removed, so 100
		// removes at most 100 rows.
		if (maxCount == 0) {
			dels = dao.deleteByQuery(filter);
		} else {
			dels = dao.deleteRangeByQuery(filter, 0, maxCount);
		}
		
		AppLogger.debug(Messages.get("data.remove.count", dels));
		
		// Returns true only when at least one row was deleted. A null count is treated as nothing
		// deleted.
		return dels == null || dels == 0 ? false : true;
	}

	@Override
	public void run(Map<String, Object> params) {
		final String siteId = (String) params.get("siteId");
		final SiteRepository siteDao = context.getSiteDao();
		if (siteId != null && !"".equals(siteId)) {
			siteDao.deleteById(Long.valueOf(siteId));
			return ;
		}
		final List<Crawler_SiteTable> sites = siteDao.findAll();
		if (sites == null || sites.isEmpty()) {
			return ;
		}
		for (Crawler_SiteTable site : sites) {
			siteDao.deleteById(site.getId());
		}
	}
}
