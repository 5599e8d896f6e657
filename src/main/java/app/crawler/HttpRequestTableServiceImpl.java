/*
 * Stores and serves HTTP request profiles as Crawler_HttpRequestTable rows through the context's
 * DAO, and turns a row into a CrawlSession for crawling. Reads that need headers open a session
 * from SpiderSessionProvider, add requestHeaders to a fetch group, detach the results and close
 * the session in finally. loadRequest caches converted sessions in the context's HTTP request
 * cache under the id's string form, and each method that changes or removes an existing row evicts
 * that key. updateRequest and deleteRequest also invalidate access control for the id, inserts add
 * 1 to the CHR counter and both delete paths subtract 1.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_HttpRequestTable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.jdo.PersistenceManager;

public final class HttpRequestTableServiceImpl implements HttpRequestTableService {
	/**
	 * Single source of the DAO, caches, access control and counters used by every method.
	 */
	private AppContext context;

	public HttpRequestTableServiceImpl(AppContext context) {
		this.context = context;
	}

	@Override
	public boolean canAccess(Long id, Long userId, Long groupId) {
		// A non-null userId decides alone: groupId is never checked then, so userId 5 that is
		// neither owner nor admin gets false even with a valid groupId.
		if (userId != null) {
			if (context.getAccessControl().isOwner(userId, id)
					|| context.getAccessControl().isAdmin(userId)) {
				return true;
			}
		} else if (groupId != null) {
			if (context.getAccessControl().isShared(id)
					|| context.getAccessControl().isGroupMember(groupId, id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isNameTaken(Long id, String name) {
		String jdoql = "select from "
				+ Crawler_HttpRequestTable.class.getName() + " where name==:name";
		List<Crawler_HttpRequestTable> list = context.getDao().findByQueryWithParams(jdoql, name);
		// Returns true when another row holds the name; with id null any match counts, otherwise
		// only a row whose id differs, so renaming row 7 to its own name gives false.
		if (list == null || list.isEmpty()) {
			return false;
		} else if(id == null) {
			return true;
		} else {
			for (Crawler_HttpRequestTable hrt : list) {
				if (!hrt.getId().equals(id)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public CrawlSession loadRequest(Long id) {
		if (id == null) {
			return null;
		}
		CrawlSession session = null;
		// The id's string form is the cache key, matching the evictions in the update and delete
		// methods.
		if (context.getHttpRequestCache().containsKey(id.toString())) {
			session = context.getHttpRequestCache().get(id.toString());
		} else {
			PersistenceDao dao = context.getDao();
			PersistenceSession ps = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
			PersistenceManager pm = ps.getManager();
			try {
				Crawler_HttpRequestTable table = context.getDao().findByIdQuietly(pm, Crawler_HttpRequestTable.class, id);
				if (table != null) {
					session = toDto(table);
				}
			} finally {
				// Closed before caching so the session is released even when the lookup throws.
				ps.close();
			}
			// The put also runs when no row was found, storing null under the key.
			context.getHttpRequestCache().put(id.toString(), session);
		}
		return session;
	}

	private CrawlSession toDto(Crawler_HttpRequestTable table) {
		Map<String, String> headers = null;
		if(table.getRequestHeaders() != null) {
			String value = table.getRequestHeaders().getValue();
			headers = new HashMap();
			// Splits on any line-break style and then at the first colon only, so "Host: a:8080"
			// maps "Host" to "a:8080"; lines without a colon are dropped and a repeated name keeps
			// its last value.
			String[] lines = value.split("\r\n|\n|\r");
			for(String item : lines) {
				String[] nameValue = item.split(":", 2);
				if(nameValue.length == 2) {
					headers.put(nameValue[0].trim(), nameValue[1].trim());
				}
			}
		}
		CrawlSession session = new CrawlSession();
		session.setId(table.getId());
		session.setName(table.getName());
		session.setUserAgent(table.getUserAgent());
		session.setMethod(table.getMethod());
		session.setCharset(table.getEncoding());
		session.setTimeout(table.getTimeout());
		// Headers stay null, not an empty map, when the row has no header text.
		session.setHeaders(headers);
		session.setUuid(table.getUuid());
		session.setPostData(table.getPayload());
		return session;
	}

	@Override
	public Long createRequest(String name, String encoding, String requestHeaders, String method) {
		String requestName = name;
		int i = 1;
		// Picks the first free name: "x" taken tries "x_1" up to "x_20", then "x_" plus the
		// current time in milliseconds, re-checking each candidate.
		while(this.isNameTaken(null, requestName)) {
			if(i <= 20) {
				requestName = name + "_" + i ;
			} else {
				requestName = name + "_" + System.currentTimeMillis();
			}
			i++;
		}
		Crawler_HttpRequestTable crawler_HttpRequestTable = new Crawler_HttpRequestTable();
		crawler_HttpRequestTable.setName(requestName);
		crawler_HttpRequestTable.setEncoding(encoding);
		// Null or empty header text leaves the row with no headers; new rows start with a timeout
		// of 6.
		if(requestHeaders != null && !"".equals(requestHeaders)) { crawler_HttpRequestTable.setRequestHeaders(new Text(requestHeaders)); }
		crawler_HttpRequestTable.setMethod(method);
		crawler_HttpRequestTable.setTimeout(6);
		return insertRequest(crawler_HttpRequestTable);
	}
	
	@Override
	public Long saveRequest(String name, String encoding, String requestHeaders, String method) {
		// Upsert by name: insert when absent, otherwise write only fields that differ and return
		// the existing id when nothing changed.
		Crawler_HttpRequestTable crawler_HttpRequestTable = findRequestByName(name);
		Long id = null;
		if(crawler_HttpRequestTable == null) {
			Crawler_HttpRequestTable table = new Crawler_HttpRequestTable();
			table.setName(name);
			table.setEncoding(encoding);
			if(requestHeaders != null && !"".equals(requestHeaders)) { table.setRequestHeaders(new Text(requestHeaders)); }
			table.setMethod(method);
			table.setTimeout(6);
			id = insertRequest(table);
		} else {
			boolean isUpdate = false;
			String headerText = null;
			// Blank stored headers count as none, so clearing with null causes no write when the
			// row already has only whitespace.
			if(crawler_HttpRequestTable.getRequestHeaders() != null && crawler_HttpRequestTable.getRequestHeaders().getValue() != null && !"".equals(crawler_HttpRequestTable.getRequestHeaders().getValue().trim())) {
				headerText = crawler_HttpRequestTable.getRequestHeaders().getValue();
			} 
			// Empty non-null input still differs from no headers, so "" is stored as an empty
			// Text.
			if(requestHeaders != null) {
				if(!requestHeaders.equals(headerText)) {
					isUpdate = true;
					crawler_HttpRequestTable.setRequestHeaders(new Text(requestHeaders));
				}
			} else {
				if(headerText != null) {
					isUpdate = true;
					crawler_HttpRequestTable.setRequestHeaders(null);
				}
			}
			// Encoding and method are written together when either differs; timeout and name are
			// left as stored.
			if(!Objects.equals(encoding, crawler_HttpRequestTable.getEncoding()) || !Objects.equals(method, crawler_HttpRequestTable.getMethod())) {
				isUpdate = true;
				crawler_HttpRequestTable.setEncoding(encoding);
				crawler_HttpRequestTable.setMethod(method);
			}
			if(isUpdate) {
				id = updateRequest(crawler_HttpRequestTable);
			} else {
				id = crawler_HttpRequestTable.getId();
			}
		}
		return id;
	}
	
	@Override
	public Long insertRequest(Crawler_HttpRequestTable crawler_HttpRequestTable) {
		Date now = new Date();
		// Both dates share one instant so a fresh row has equal create and update times.
		crawler_HttpRequestTable.setCreateDate(now);
		crawler_HttpRequestTable.setUpdateDate(now);
		context.getDao().saveOrUpdate(crawler_HttpRequestTable);
		context.getCounterStore().increment(1, StatisticType.CHR.name());
		return crawler_HttpRequestTable.getId();
	}
	
	@Override
	public Long updateEncoding(Long id, String encoding, String requestHeaders) {
		// getRequest throws when the id is unknown, so no null check is needed here.
		Crawler_HttpRequestTable crawler_HttpRequestTable = getRequest(id);
		crawler_HttpRequestTable.setEncoding(encoding);
		// Null or empty headers keep the stored ones rather than clearing them.
		if(requestHeaders!=null&&!"".equals(requestHeaders)) crawler_HttpRequestTable.setRequestHeaders(new Text(requestHeaders));
		crawler_HttpRequestTable.setUpdateDate(new Date());
		context.getDao().update(crawler_HttpRequestTable);
		// Evicts the cached CrawlSession so the next loadRequest rebuilds it with the new
		// encoding.
		context.getHttpRequestCache().remove(crawler_HttpRequestTable.getId().toString());
		return crawler_HttpRequestTable.getId();
	}

	@Override
	public Long updateRequest(Crawler_HttpRequestTable crawler_HttpRequestTable) {
		Crawler_HttpRequestTable current = getRequest(crawler_HttpRequestTable
				.getId());
		if (current == null) {
			throw new EntityNotFoundException("not found Crawler_HttpRequestTable"
					+ "(id=" + crawler_HttpRequestTable.getId() + ").");
		}
		crawler_HttpRequestTable.setUpdateDate(new Date());
		// Copies the stored creation date so a caller's entity cannot change it.
		crawler_HttpRequestTable.setCreateDate(current.getCreateDate());
		Crawler_HttpRequestTable entity = context.getDao().update(crawler_HttpRequestTable);
		context.getHttpRequestCache().remove(entity.getId().toString());
		context.getAccessControl().invalidate(entity.getId());
		
		return entity.getId();
	}

	@Override
	public List<Crawler_HttpRequestTable> listRequests() {
		String jdoql = "select from " + Crawler_HttpRequestTable.class.getName() + " order by createDate desc";
		List<Crawler_HttpRequestTable> list = null;
		PersistenceDao dao = context.getDao();
		PersistenceSession ps = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
		PersistenceManager pm = ps.getManager();
		try {
			// Adding requestHeaders to the fetch plan makes the detached copies carry the header
			// text after the session closes.
			pm.getFetchGroup(Crawler_HttpRequestTable.class, "serializedField").addMember("requestHeaders");
			pm.getFetchPlan().addGroup("serializedField");
			list = context.getDao().doFindByQuery(pm,jdoql);
			if (list != null && !list.isEmpty()) {
				// Detaching before the finally block keeps the rows usable once the manager is
				// closed.
				list = (List<Crawler_HttpRequestTable>) pm.detachCopyAll(list);
			}
		} finally {
			ps.close();
		}
		return list;
	}

	@Override
	public Crawler_HttpRequestTable getRequest(Long id) {
		Crawler_HttpRequestTable entity = null;
		PersistenceDao dao = context.getDao();
		PersistenceSession ps = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
		PersistenceManager pm = ps.getManager();
		try {
			pm.getFetchGroup(Crawler_HttpRequestTable.class, "serializedField").addMember("requestHeaders");
			pm.getFetchPlan().addGroup("serializedField");
			entity = context.getDao().findByIdQuietly(pm, Crawler_HttpRequestTable.class, id);
			if (entity != null) {
				entity = pm.detachCopy(entity);
			}
		} finally {
			ps.close();
		}
		// Throws instead of returning null, so callers may use the result directly.
		if (entity == null) {
			throw new EntityNotFoundException("Object with id \""
					+ id + "\" not found ! ");
		}
		return entity;
	}

	@Override
	public boolean deleteRequestById(Long id) {
		Crawler_HttpRequestTable entity = context.getDao().findById(
				Crawler_HttpRequestTable.class, id);
		// When the lookup yields null, deleteRequest returns false without touching cache or
		// counter.
		return this.deleteRequest(entity);
	}

	@Override
	public boolean deleteRequestByName(String name) {
		Crawler_HttpRequestTable entity = findRequestByName(name);
		return this.deleteRequest(entity);
	}

	@Override
	public boolean deleteRequest(Crawler_HttpRequestTable entity) {
		if (entity == null) {
			return false;
		}
		// Row delete, cache eviction, access-control invalidation and counter decrement run in
		// this order with no rollback if a later step throws.
		context.getDao().deleteByObject(entity);
		context.getHttpRequestCache().remove(entity.getId().toString());
		context.getAccessControl().invalidate(entity.getId());
		context.getCounterStore().increment(-1, StatisticType.CHR.name());
		return true;
	}

	@Override
	public boolean removeRequestById(Long id) {
		Crawler_HttpRequestTable entity = context.getDao().findById(
				Crawler_HttpRequestTable.class, id);
		return this.removeRequest(entity);
	}

	@Override
	public boolean removeRequest(Crawler_HttpRequestTable entity) {
		if (entity == null) {
			return false;
		}
		// Same as deleteRequest except that access control for the id is left unchanged.
		context.getDao().deleteByObject(entity);
		context.getHttpRequestCache().remove(entity.getId().toString());
		context.getCounterStore().increment(-1, StatisticType.CHR.name());
		return true;
	}

	@Override
	public Crawler_HttpRequestTable findRequestByName(String name) {
		String jdoql = "select from " + Crawler_HttpRequestTable.class.getName() + " where name==:name";
		List<Crawler_HttpRequestTable> list = null;
		PersistenceDao dao = context.getDao();
		PersistenceSession ps = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
		PersistenceManager pm = ps.getManager();
		try {
			pm.getFetchGroup(Crawler_HttpRequestTable.class, "serializedField").addMember("requestHeaders");
			pm.getFetchPlan().addGroup("serializedField");
			list = context.getDao().doFindByQueryWithParams(pm, jdoql, name);
			if (list != null && !list.isEmpty()) {
				list = (List<Crawler_HttpRequestTable>) pm.detachCopyAll(list);
			}
		} finally {
			ps.close();
		}
		// With several rows sharing a name, the first returned row wins.
		return (list != null && !list.isEmpty()) ? list.get(0) : null;
	}

	/** Whether a site other than siteId or a deploy target other than deployId still uses the profile. */
	@Override
	public boolean isActive(Long id, Long siteId, Long deployId) {
		// The deploy count query runs only when the site check returns false, and counts deploy
		// rows pointing at id other than deployId.
		return context.getSiteDao().isHttpRequestUsedByOtherSite(siteId, id) || context.getDao().countByQuery("select from "
				+ Crawler_DeployTable.class.getName() + " where httpRequestId==" + id + " && id!=" + deployId) > 0;
	}

	@Override
	public List<Crawler_HttpRequestTable> listRequestPage(Integer page, Integer pageSize) {
		String jdoql = "select from " + Crawler_HttpRequestTable.class.getName() + " order by createDate desc";
		List<Crawler_HttpRequestTable> list = null;
		PersistenceDao dao = context.getDao();
		PersistenceSession ps = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
		PersistenceManager pm = ps.getManager();
		try {
			pm.getFetchGroup(Crawler_HttpRequestTable.class, "serializedField").addMember("requestHeaders");
			pm.getFetchPlan().addGroup("serializedField");
			// page and pageSize must be non-null since they are unboxed; page 3 with size 10
			// passes start 20 and end 30.
			list = context.getDao().doFindByQueryRange(pm, jdoql, (page - 1) * pageSize, page * pageSize);
			if (list != null && !list.isEmpty()) {
				list = (List<Crawler_HttpRequestTable>) pm.detachCopyAll(list);
			}
		} finally {
			ps.close();
		}
		return list;
	}

}
