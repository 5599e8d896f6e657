/*
 * Exports and imports email notice records through PagedXmlDataSupport. writeData pages all
 * notices into the zip and, when emails are excluded, passes an extend map that sets toEmail to
 * null. importData parses the XML and upserts each notice by name. Each old-to-new id pair goes
 * into cachedIds under this class name.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_EmailNoticeTable;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EmailNoticeService extends PagedXmlDataSupport implements DataHandler {
	
	/**
	 * This class name is the entity queried and the key used for the id mappings in cachedIds.
	 */
	public static final String TABLE_NAME = Crawler_EmailNoticeTable.class.getName();
	
	public EmailNoticeService() {
		super();
	}
	
	
	@Override
	public String getKey() {
		return TABLE_NAME;
	}
	
	
	@Override
	public String buildIdQuery(Long siteId) {
		String query = "select from " + getKey();
		if(siteId != null) {
			query += " where siteId==" + siteId;
		}
		return query;
	}
	
	
	@Override
	public String buildIdsQuery(Long[] siteIds) {
		String query = "select from " + getKey()
			+ " where :p.contains(siteId)";
		return query;
	}
	
	
	@Override
	public void writeData(final ZipWriter zip, Long[] ids, final Map<String, Integer> count, boolean exportEmail) throws IOException,
	TimeBudgetExceededException {
		// The ids argument is not used, and exportPages gets no site filter; extend carries
		// toEmail as null only when emails are excluded.
		Map<String, Object> extend = new HashMap<String, Object>();
		if(!exportEmail) {
			extend.put("toEmail", null);
		}
		exportPages(zip, null, count, extend);
	}
	
	
	// Imports notices, matching existing ones by name, and records old-to-new id mappings
	@Override
	public void importData(String data, Long siteId, Map<String, Map<Long, Long>> cachedIds) throws TimeBudgetExceededException {
		List<Crawler_EmailNoticeTable> notices = parseXmlList(data);
		if(notices == null || notices.isEmpty()) {
			return;
		}
		final String className = getKey();
		final PersistenceDao dao = context.getDao();
		for(Crawler_EmailNoticeTable notice : notices) {
			Long importFromId = notice.getId();
			// All notices are re-read on each pass, so a notice saved earlier in this import can
			// be matched by a later one with the same name.
			String query = buildIdQuery(null);
			List<Crawler_EmailNoticeTable> existing = dao.findByQuery(query);
			Crawler_EmailNoticeTable found = findByName(existing, notice.getName());
			if(found != null) {
				notice.setId(found.getId());
			} else {
				// Clearing the id makes an unmatched notice insert as a new row instead of reusing
				// its exported id.
				notice.setId(null);
			}
			notice.setUpdateDate(new Date());
			if(notice.getId() == null) {
				dao.saveOrUpdate(notice);
			} else {
				// Only updated rows are put in the cache, keyed by the id as a string.
				notice = dao.update(notice);
				context.getCacheManager().getCache().put(notice.getId().toString(), notice);
			}
			putCachedId(cachedIds, className, importFromId, notice.getId());
		}
		// Cancellation is checked once, after every notice has been written.
		throwIfCancelled();
	}
	
	
	/**
	 * Returns the first notice whose name equals the given one; a null name becomes 'null' through
	 * String.valueOf, so it never matches a stored null name.
	 */
	private static Crawler_EmailNoticeTable findByName(List<Crawler_EmailNoticeTable> notices, String name) {
		if(notices != null) {
			for(Crawler_EmailNoticeTable notice : notices) {
				if(String.valueOf(name).equals(notice.getName())) {
					return notice;
				}
			}
		}
		return null;
	}
	
}
