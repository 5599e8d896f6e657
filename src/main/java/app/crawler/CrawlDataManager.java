/*
 * Stores and reads crawled data rows, each keyed by an MD5 digest within its site. saveItems is
 * the main write path: it parses a page's JSON items and digests each one. It then uses
 * existsByDigest and findByDigest to skip or reuse stored rows, creates new rows through
 * createCrawlData, and enqueues every saved or reused row on the deploy log service. Several
 * readers open a session from SpiderSessionProvider, add the data member to the serializedField
 * fetch group, and detach results before closing the session. The deploy-log methods later mark a
 * row with status 1 and record its deploy history.
 */
package app.crawler;

import com.evsaro.common.datastore.Text;
import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jdo.FetchGroup;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public final class CrawlDataManager implements CrawlDataApi {

	/**
	 * Supplies every DAO, store and service this class uses; it is set once in the constructor.
	 */
	private AppContext storeContext;

	public CrawlDataManager(AppContext storeContext) {
		this.storeContext = storeContext;
	}

	@Override
	public Crawler_CrawlDataTable getCrawlData(Long id) {
		Crawler_CrawlDataTable crawlData = storeContext.getDao().findById(
				Crawler_CrawlDataTable.class, id);
		if (crawlData == null) {
			throw new EntityNotFoundException("Object with id \"" + id
					+ "\" not found ! ");
		}
		return crawlData;
	}

	@Override
	public Crawler_CrawlDataTable loadDetachedData(Long id) {
		PersistenceSession session = null;

		Crawler_CrawlDataTable result = null;
		PersistenceDao dao = storeContext.getDao();
		PersistenceManagerFactory persistenceManagerFactory = dao
				.getPersistenceManagerFactory();

		session = SpiderSessionProvider.getInstance().getSession(
				persistenceManagerFactory);
		PersistenceManager manager = session.getManager();

		try {
			// Adding data to this fetch group makes the field load with the query and travel into
			// the detached copy, which stays usable after the session closes.
			FetchGroup fetchGroup = manager.getFetchGroup(
					Crawler_CrawlDataTable.class, "serializedField");
			fetchGroup.addMember("data");
			manager.getFetchPlan().addGroup("serializedField");

			result = dao.findByIdQuietly(manager,
					Crawler_CrawlDataTable.class, id);
			// A missing id yields null, not an exception.
			if (result != null) {
				result = manager.detachCopy(result);
			}
		} finally {
			session.close();
		}

		return result;
	}

	@Override
	public List<Crawler_CrawlDataTable> listPendingData(Long siteId,
			int fromIndex, int toIndex) {
		StringBuilder queryBuffer = new StringBuilder();
		queryBuffer.append("select id from ");
		queryBuffer.append(Crawler_CrawlDataTable.class.getName());
		queryBuffer.append(" where status==0");

		// A null siteId lists pending rows across all sites.
		if (siteId != null) {
			queryBuffer.append(" & siteId==").append(siteId);
		}

		PersistenceDao dao = storeContext.getDao();
		List<Long> dataIds = dao.findByQueryRange(queryBuffer.toString(), fromIndex,
				toIndex);

		if (dataIds != null && !dataIds.isEmpty()) {
			PersistenceSession session = null;
			PersistenceManagerFactory persistenceManagerFactory = dao
					.getPersistenceManagerFactory();
			session = SpiderSessionProvider.getInstance().getSession(
					persistenceManagerFactory);
			PersistenceManager manager = session.getManager();

			try {
				FetchGroup fetchGroup = manager.getFetchGroup(
						Crawler_CrawlDataTable.class, "serializedField");
				fetchGroup.addMember("data");
				manager.getFetchPlan().addGroup("serializedField");

				StringBuilder sb = new StringBuilder("select from ");
				sb.append(Crawler_CrawlDataTable.class.getName());
				sb.append(" where :p.contains(id) order by createDate asc");

				List<Crawler_CrawlDataTable> datas = dao.doFindByQueryWithList(
						manager, sb.toString(), dataIds);

				if (datas != null && !datas.isEmpty()) {
					datas = (List<Crawler_CrawlDataTable>) manager
							.detachCopyAll(datas);
				}

				return datas;
			} finally {
				session.close();
			}
		}

		return null;
	}

	@Override
	public List<Crawler_CrawlDataTable> listDataByIds(Long[] dataIds) {
		if (dataIds != null && dataIds.length != 0) {
			List<Long> ids = Arrays.asList(dataIds);

			PersistenceSession session = null;
			PersistenceDao dao = storeContext.getDao();
			PersistenceManagerFactory persistenceManagerFactory = dao
					.getPersistenceManagerFactory();
			session = SpiderSessionProvider.getInstance().getSession(
					persistenceManagerFactory);
			PersistenceManager manager = session.getManager();

			try {
				FetchGroup fetchGroup = manager.getFetchGroup(
						Crawler_CrawlDataTable.class, "serializedField");
				fetchGroup.addMember("data");
				manager.getFetchPlan().addGroup("serializedField");

				StringBuilder sb = new StringBuilder("select from ");
				sb.append(Crawler_CrawlDataTable.class.getName());
				sb.append(" where :p.contains(id) order by createDate asc");

				List<Crawler_CrawlDataTable> datas = dao.doFindByQueryWithList(
						manager, sb.toString(), ids);

				if (datas != null && !datas.isEmpty()) {
					datas = (List<Crawler_CrawlDataTable>) manager
							.detachCopyAll(datas);
				}

				return datas;
			} finally {
				session.close();
			}

		}

		return null;
	}

	@Override
	public String getSiteNameCached(Map<Long, String> names, Long siteId) {
		String name = null;
		if (names.containsKey(siteId)) {
			name = names.get(siteId);
		} else {
			name = storeContext.getSiteDao().findById(siteId).getName();
			names.put(siteId, name);
		}

		return name;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean saveItems(Crawler_SiteTable site,
			Crawler_CrawlUrlTable urlTable, Long fkId, String fkUrl,
			String crawlUrl, String json, Integer isDownload, Integer groupId,
			Long channelId, String exportQueueName, Long fetchId,
			boolean loadLink, int maxFetchCount, int fetchedCount) {
		boolean extractCompleted = true;
		boolean dataRepeated = false;

		JsonUtil<List<List<DataBean>>> js = new JsonUtil<List<List<DataBean>>>() {
		};

		List<List<DataBean>> datas = js.fromJson(json);
		if (datas != null && !datas.isEmpty()) {
			int i = 0;
			String md5DigestInPage = null;
			// The page digest is tracked only for group 1 with loadLink set, when the start URL is
			// the crawled URL itself.
			boolean checkRepeat = loadLink && groupId.intValue() == 1
					&& fkUrl.equals(crawlUrl);

			// This offset makes orderIndex fall as items go on: with groupId 1, maxFetchCount 10
			// and 3 items, i is 7, so the items get 999993, 999992 and 999991.
			i = maxFetchCount - datas.size();

			String d = null;
			Integer orderIndex = null;
			Crawler_CrawlDataTable crawlData = null;
			Long deployLogId = null;

			for (int index = 0; index < datas.size(); index++) {
				List<DataBean> item = datas.get(index);
				if (item != null && !item.isEmpty()) {
					// The origin id becomes one more field of every item, so it also feeds the
					// digest and the stored JSON.
					if (urlTable.getOriginId() != null) {
						DataBean data0 = new DataBean();
						data0.setName("OriginId");
						data0.setValue(urlTable.getOriginId().toString());
						item.add(data0);
					}

					d = JsonUtil.toJson(item);
					String md5Digest = computeDataDigest(site.getId(), fkUrl,
							item, d);
					// This is overwritten for each item reached, so it ends as the digest of the
					// last item processed before the loop ends or breaks.
					if (checkRepeat) {
						md5DigestInPage = md5Digest;
					}

					boolean dataNeedSave = false;
					boolean currentRepeat = false;
					// Matching the URL's previous digest marks a repeat of the last crawl. A
					// digest not yet stored for the site marks new data and clears
					// extractCompleted.
					if (md5Digest.equals(urlTable.getOldMd5Digest())) {
						currentRepeat = true;
						dataRepeated = true;
					} else {
						// 判断数据内容是否重复
						if (!existsByDigest(site.getId(), md5Digest)) {
							dataNeedSave = true;
							extractCompleted = false;
						}
					}

					// Items that need no save are handled by site policy. If repeats are allowed,
					// they are skipped only when notSaveRepeatData is set, and are otherwise
					// re-enqueued from the stored row. If repeats are not allowed, a match with
					// the old digest stops the whole page and any other known item is skipped.
					if (!dataNeedSave) {
						if (site.isRepeatData()) {
							if (site.isNotSaveRepeatData()) {
								continue;
							}
						} else {
							if (currentRepeat) {
								break;
							} else {
								continue;
							}
						}
					}

					// Reuses the stored row for a known digest, so repeated data is enqueued again
					// without a second row.
					crawlData = findByDigest(site.getId(), md5Digest);
					if (crawlData == null) {
						orderIndex = groupId.intValue() * 1000000 - (i + index);

						try {
							crawlData = createCrawlData(fkId, d, crawlUrl,
									md5Digest, site.getId(), 0, null,
									fetchId, null, fetchedCount, orderIndex);
						} catch (Exception e) {
							// A failed save is logged and skips only this item; the rest of the
							// page is still processed.
							AppLogger.error("Save data failure, url:" + crawlUrl
									+ ", log:" + e.toString());
							continue;
						}
					}

					// One deploy task record is created lazily for the first enqueued item and
					// shared by every later item in this call.
					if (deployLogId == null) {
						deployLogId = storeContext.getCrawlDataLogDao()
								.addTaskRecord(fetchId, site.getId(),
										"DEPOLY",
										site.getDeployQueueName());
					}

					storeContext.getDeployLogService()
							.enqueue(site.getId(), crawlData.getId(),
									exportQueueName,
									site.getDeployQueueName(), channelId,
									deployLogId);
				}
			}

			// If update new md5 of repeated to urltable
			if (!(md5DigestInPage == null || md5DigestInPage
					.equals(urlTable.getOldMd5Digest()))) {
				urlTable.setNewMd5Digest(md5DigestInPage);
				storeContext.getSiteUrlStore().updateUrl(urlTable);
			}
		}

		// If data repeated
		if (!(extractCompleted || dataRepeated) || site.isRepeatData()
				|| (urlTable != null && urlTable.getOldMd5Digest() == null)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds "siteId>startUrl" followed by the values of every field flagged unique, or by the
	 * whole item JSON when none is flagged. Items sharing unique values therefore collide on
	 * purpose even when other fields differ. Any hashing exception is swallowed and yields null.
	 */
	private String computeDataDigest(Long siteId, String startUrl,
			List<DataBean> item, String data) {
		StringBuilder builder = new StringBuilder();

		builder.append(siteId).append(">").append(startUrl);
		boolean unique = false;
		for (DataBean bean : item) {
			if (bean.isUnique()) {
				builder.append(bean.getValue());
				unique = true;
			}
		}

		if (!unique) {
			builder.append(data);
		}

		String result = null;
		try {
			result = CrawlIdUtils.computeMd5(builder.toString());
		} catch (Exception e) {
		}

		return result;
	}

	@Override
	public Crawler_CrawlDataTable findByDigest(Long siteId, String digest) {
		PersistenceDao dao = storeContext.getDao();
		StringBuilder queryBuffer = new StringBuilder();
		queryBuffer.append("select from ");
		queryBuffer.append(Crawler_CrawlDataTable.class.getName());
		queryBuffer.append(" where md5DigestHash==");
		// The hash must be computed exactly as createCrawlData stores it, or no row will ever
		// match.
		queryBuffer.append(computeDigestHash(siteId, digest));
		queryBuffer.append("  && md5Digest=='").append(digest).append("'");
		queryBuffer.append(" && siteId==").append(siteId);

		List<Crawler_CrawlDataTable> result = dao.findByQuery(queryBuffer
				.toString());
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}

		return null;
	}

	@Override
	public boolean existsByDigest(Long siteId, String digest) {
		PersistenceDao dao = storeContext.getDao();
		StringBuilder queryBuffer = new StringBuilder();
		queryBuffer.append("select from ");
		queryBuffer.append(Crawler_CrawlDataTable.class.getName());
		queryBuffer.append(" where md5DigestHash==");
		queryBuffer.append(computeDigestHash(siteId, digest));
		queryBuffer.append(" && md5Digest=='").append(digest).append("'");
		queryBuffer.append(" && siteId==").append(siteId);

		int count = dao.countByQuery(queryBuffer.toString());

		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	private Long computeDigestHash(Long siteId, String digest) {
		// Long plus String concatenates as text, so siteId 5 and digest "ab" hash the string
		// "5ab".
		return HashUtil.FNV1_64_HASH.hash64(siteId + digest);
	}

	@Override
	public Crawler_CrawlDataTable createCrawlData(Long fkId, String data,
			String fkUrl, String md5Digest, Long siteId, Integer status,
			Date createDate, Long fetchId, String checkLog, Integer fetchTimes,
			Integer orderIndex) {
		Crawler_CrawlDataTable crawlData = new Crawler_CrawlDataTable();
		crawlData.setData(new Text(data));
		crawlData.setCrawlUrl(fkUrl);
		crawlData.setMd5Digest(md5Digest);
		// A null createDate means now.
		crawlData.setCreateDate(createDate != null ? createDate : new Date());
		crawlData.setSiteId(siteId);
		crawlData.setMd5DigestHash(computeDigestHash(siteId, md5Digest));
		crawlData.setCrawlUrlId(fkId);
		crawlData.setStatus(status);
		crawlData.setCheckLog(checkLog);
		crawlData.setFetchTimes(fetchTimes);
		crawlData.setOrderIndex(orderIndex);

		// The counters update only after the save returns, so a failing save throws before
		// anything is counted.
		storeContext.getDao().saveOrUpdate(crawlData);

		storeContext.getStatisticsApi().recordDailyCount(1,
				StatisticType.DFD.name(), siteId);
		// CD is counted per site id, and FD per fetch id only when a fetch id is given.
		storeContext.getCounterStore().increment(1, StatisticType.CD.name(),
				siteId.toString());

		if (fetchId != null) {
			storeContext.getCounterStore().increment(1, StatisticType.FD.name(),
					String.valueOf(fetchId));
		}

		return crawlData;
	}

	@Override
	public Crawler_CrawlDataTable getLatestData(Long siteId) {
		PersistenceSession session = null;
		PersistenceManager manager = null;
		Crawler_CrawlDataTable crawlData = null;
		PersistenceDao dao = storeContext.getDao();

		session = SpiderSessionProvider.getInstance().getSession(
				dao.getPersistenceManagerFactory());
		manager = session.getManager();

		try {
			FetchGroup fetchGroup = manager.getFetchGroup(
					Crawler_CrawlDataTable.class, "serializedField");
			fetchGroup.addMember("data");
			manager.getFetchPlan().addGroup("serializedField");

			StringBuilder sb = new StringBuilder();
			sb.append("select from ");
			sb.append(Crawler_CrawlDataTable.class.getName());
			sb.append(" where siteId==").append(siteId);
			sb.append(" order by createDate desc");

			List<Crawler_CrawlDataTable> result = dao.doFindByQueryRange(
					manager, sb.toString(), 0, 1);

			if (result != null && !result.isEmpty()) {
				crawlData = result.get(0);
			}
		} finally {
			session.close();
		}

		return crawlData;
	}

	@Override
	public List<Crawler_CrawlDataTable> listDataByTime(Long siteId,
			Integer offset, Integer size, Date dateFrom, Date dateTo) {
		PersistenceDao dao = storeContext.getDao();

		StringBuilder queryBuffer = new StringBuilder();
		queryBuffer.append("select id from ");
		queryBuffer.append(Crawler_CrawlDataTable.class.getName());
		queryBuffer.append(" where siteId==").append(siteId);

		// Dates are bound as declared JDOQL parameters in declaration order: from before to.
		// Either bound can be null, which leaves that side open.
		List<Object> params = new ArrayList<Object>(2);
		if (dateFrom != null && dateTo != null) {
			queryBuffer
					.append(" & createDate >= startTimeParam  & createDate <= endTimeParam parameters java.util.Date startTimeParam, java.util.Date endTimeParam");
			params.add(dateFrom);
			params.add(dateTo);
		} else if (dateFrom != null) {
			queryBuffer
					.append(" & createDate >= startTimeParam parameters java.util.Date startTimeParam");
			params.add(dateFrom);
		} else if (dateTo != null) {
			queryBuffer
					.append(" & createDate <= endTimeParam parameters java.util.Date endTimeParam");
			params.add(dateTo);
		}

		queryBuffer.append(" order by createDate desc, id desc");

		List<Long> dataIds = null;
		// offset and size must be non-null; for example, offset 20 and size 10 request the range
		// 20 to 30. The id and creation-date ordering keeps paging stable when dates are equal.
		if (params.isEmpty()) {
			dataIds = dao.findByQueryRange(queryBuffer.toString(), offset,
					offset.intValue() + size);
		} else {
			dataIds = dao.findByQueryRangeWithParams(queryBuffer.toString(), offset,
					offset.intValue() + size, params.toArray());
		}

		if (dataIds != null && !dataIds.isEmpty()) {
			PersistenceSession session = null;
			PersistenceManager manager = null;

			session = SpiderSessionProvider.getInstance().getSession(
					dao.getPersistenceManagerFactory());
			manager = session.getManager();

			try {
				FetchGroup fetchGroup = manager.getFetchGroup(
						Crawler_CrawlDataTable.class, "serializedField");
				fetchGroup.addMember("data");
				manager.getFetchPlan().addGroup("serializedField");

				StringBuilder sb = new StringBuilder("select from ");
				sb.append(Crawler_CrawlDataTable.class.getName());
				sb.append(" where :p.contains(id) order by createDate desc, id desc");

				List<Crawler_CrawlDataTable> datas = dao.doFindByQueryWithList(
						manager, sb.toString(), dataIds);

				if (datas != null && !datas.isEmpty()) {
					datas = (List<Crawler_CrawlDataTable>) manager
							.detachCopyAll(datas);
				}

				return datas;
			} finally {
				session.close();
			}
		}
		return null;
	}

	@Override
	public void appendDeployLog(Long id, Long fetchId, int status) {
		// Each entry has the form fetchId:status:epochMillis, and entries are joined with ";".
		StringBuilder infoBuf = new StringBuilder();
		infoBuf.append(fetchId).append(":").append(status)
				.append(":").append(System.currentTimeMillis());

		PersistenceSession session = null;
		PersistenceManager manager = null;
		PersistenceDao dao = storeContext.getDao();

		session = SpiderSessionProvider.getInstance().getSession(
				dao.getPersistenceManagerFactory());
		manager = session.getManager();

		try {
			session.begin();
			Crawler_CrawlDataTable crawlData = dao
					.findByIdQuietly(manager, Crawler_CrawlDataTable.class,
							id);
			// A missing row still commits, with nothing changed.
			if (crawlData != null) {
				if (crawlData.getDeployLog() != null
						&& !"".equals(crawlData.getDeployLog())) {
					// The existing log is prepended so entries stay oldest first. If the combined
					// log would exceed 200 characters, the method returns and the finally block
					// rolls back, leaving the row unchanged, status included.
					infoBuf.insert(0, ";").insert(0, crawlData.getDeployLog());
					if (infoBuf.length() > 200) {
						return;
					}
				}

				crawlData.setStatus(1);
				crawlData.setDeployLog(infoBuf.toString());
			}

			session.commit();
		} finally {
			if(session.isActive()){
				session.rollback();
			}
			session.close();
		}
	}

	@Override
	public void appendDeployLogByTable(Crawler_CrawlDataTable crawlData,
			Long fetchId, int status) {
		StringBuilder builder = new StringBuilder();
		builder.append(fetchId).append(":").append(status).append(":")
				.append(System.currentTimeMillis());

		if (crawlData.getDeployLog() != null
				&& !"".equals(crawlData.getDeployLog())) {
			builder.insert(0, ";").insert(0, crawlData.getDeployLog());
			if (builder.length() > 200) {
				return;
			}
		}

		PersistenceSession session = null;
		PersistenceDao dao = storeContext.getDao();
		PersistenceManagerFactory persistenceManagerFactory = dao
				.getPersistenceManagerFactory();

		session = SpiderSessionProvider.getInstance().getSession(
				persistenceManagerFactory);
		PersistenceManager manager = session.getManager();

		try {
			session.begin();
			Crawler_CrawlDataTable data = dao.findByIdQuietly(manager,
					Crawler_CrawlDataTable.class, crawlData.primaryKey());

			// The row must still exist; a missing row would fail here and roll back.
			data.setStatus(1);
			data.setDeployLog(builder.toString());

			session.commit();
		} finally {
			if(session.isActive()){
				session.rollback();
			}
			session.close();
		}
	}

	@Override
	public void setDeployLog(Crawler_CrawlDataTable crawlData, String info) {
		PersistenceSession session = null;
		PersistenceDao dao = storeContext.getDao();
		PersistenceManagerFactory persistenceManagerFactory = dao
				.getPersistenceManagerFactory();

		session = SpiderSessionProvider.getInstance().getSession(
				persistenceManagerFactory);
		PersistenceManager manager = session.getManager();

		try {
			session.begin();
			Crawler_CrawlDataTable data = dao.findByIdQuietly(manager,
					Crawler_CrawlDataTable.class, crawlData.primaryKey());

			data.setStatus(1);
			data.setDeployLog(info);

			session.commit();
		} finally {
			if(session.isActive()){
				session.rollback();
			}
			session.close();
		}
	}
}
