/*
 * Exports and imports crawl-data-table rows for backup archives, selecting them by site id. Import
 * maps each row's site id through the id map kept for the site table, and writes the row as a new
 * row or an update.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataTable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class CrawlDataTableDao extends PagedXmlDataSupport implements DataHandler {
	@Override
	public String getKey() {
		return Crawler_CrawlDataTable.class.getName();
	}

	@Override
	public String buildIdQuery(Long id) {
		// A null id selects every row. Id 7 gives "select from <class name> where siteId==7".
		StringBuilder buf = new StringBuilder();
		buf.append("select from ").append(this.getKey());
		if (id != null) {
			buf.append(" where siteId==").append(id);
		}
		return buf.toString();
	}

	@Override
	public String buildIdsQuery(Long[] ids) {
		StringBuilder buf = new StringBuilder();
		// The ids argument is not put into the text; the set is left as the :p parameter for the
		// caller to bind.
		buf.append("select from ").append(this.getKey()).append(" where :p.contains(siteId)");

		return buf.toString();
	}

	@Override
	public void writeData(ZipWriter zipWriter, Long[] ids, Map<String, Integer> checkpointMap, boolean withSensitive) throws IOException, TimeBudgetExceededException {
		this.exportData(zipWriter, ids, checkpointMap);
	}

	@Override
	public void importData(String xmlData, Long siteId, Map<String, Map<Long, Long>> idMaps)
			throws TimeBudgetExceededException {
		List<Crawler_CrawlDataTable> modelsList = this.parseXmlList(xmlData);
		if (modelsList == null || modelsList.isEmpty()) {
			return;
		}
		PersistenceDao da = context.getDao();
		for (Crawler_CrawlDataTable current : modelsList) {
			// Rows with no site id, or whose site has no mapped id, are skipped.
			Long cachedSiteId = this.getCachedId(SiteTableDao.siteTableClassName, idMaps, current.getSiteId());
			if (current.getSiteId() == null || cachedSiteId == null) {
				continue;
			}
			// When the site is mapped to a different id, for example 5 to 12, the row id is
			// cleared. The row is then saved as a new row under site 12 and counted under CD. Rows
			// whose site id maps to itself are updated in place.
			if (!current.getSiteId().equals(cachedSiteId)) {
				current.setId(null);
			}
			current.setSiteId(cachedSiteId);
			if (current.getId() == null) {
				da.saveOrUpdate(current);
				context.getStatisticsApi().recordCount(1, LogTarget.CD.name(), current.getSiteId());

				continue;
			}
			da.update(current);
		}
		// Cancellation is checked once, after all rows are written.
		this.throwIfCancelled();
	}
}
