/*
 * Builds a site's crawl configuration from its data rules, fingerprints it with an MD5 of its JSON
 * form, and keeps it both as a persisted cache record and in the shared in-memory cache. The
 * in-memory key is the digest alone for a site-wide form, or the digest plus ">" and the rule
 * version id, so digest "abc" with version 7 gives "abc>7". getCrawlDataForm is the synchronized
 * entry point. buildAndStore first tries findCachedForm, which checks memory and then the newest
 * stored record. On a miss it builds through createForm and replaces stale records. Only site-wide
 * builds write their digest back onto the site, and later lookups start from that digest.
 */
package app.crawler;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_CrawlInfoCacheTable;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.evsaro.crawler.model.Crawler_UrlCheckTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

import org.apache.commons.lang.StringUtils;

public final class CrawlDataCache implements CrawlFormCache {
	private AppContext context;

	public CrawlDataCache(AppContext context) {
		this.context = context;
	}

	/**
	 * 根据表，重新查询也去的配置并存入缓存中
	 */
	@Override
	public synchronized CrawlConfig getCrawlDataForm(Crawler_SiteTable site, Long rulesverId) {
		return buildAndStore(site, rulesverId);
	}

	/**
	 * Recursive: a site named by the next-link variable is built site-wide through this same
	 * method so its digest can be recorded on this form.
	 */
	private CrawlConfig buildAndStore(Crawler_SiteTable site, Long rulesverId) {
		String url = UrlBuilder.build(this.context.getHost(), this.context.getServerUrl() + "/_ah/remote/" + "API110");
		// The lookup starts from the digest stored on the site, so a site that has never had a
		// site-wide build has no digest and skips straight to a rebuild.
		CrawlConfig form = findCachedForm(site.getCacheMd5Digest(), rulesverId);
		if (form != null) {
			return form;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("siteId", site.getId().toString());
		String nextLinkDigest = null;
		form = getFormForRulesVer(site, rulesverId);
		//某个规则id下的数据设置
		List<List<RuleBean>> pageList = form.getRuleGroups();
		//find if there is a variable referencing another site for next link matching
		for (List<RuleBean> cvList : pageList) {
			for (RuleBean cv : cvList) {
				// Only the first such variable in each rule group is handled, because the break
				// below ends the inner loop only and the outer loop keeps scanning later groups.
				if (cv.isSysVar() && "SYS_VAR_NEXTLINKMATCHRULES".equals(cv.getName())) {
					//如果是下一页链接所在的sys变量
					if (StringUtils.isNotEmpty(cv.getValue())) {
						//下一页所在的站点id
						SiteRepository dao = context.getSiteDao();
						// The parse sits outside the try, so a non-numeric value throws out of
						// this method instead of being logged.
						Long sid = Long.valueOf(cv.getValue());
						//需要运行的linkmetchsite
						if (!sid.equals(site.getId())) {
							try {
								// A failure here is logged and leaves nextLinkDigest null, so the
								// form is still built without the link. A variable that points
								// back at this site is ignored, which stops direct self-recursion.
								CrawlConfig nextForm = buildAndStore(dao.findById(sid), null);
								nextLinkDigest = nextForm.getDigest();
							} catch (Exception e) {
								ErrorLogger.logError(e);
							}
						}
					}
					break;
				}
			}
		}
		form.setNextLinkDigest(nextLinkDigest);
		form.setRemoteUrl(url);
		form.setParams(params);
		// digest should be computed last
		String json = JsonUtil.toJson(form);
		String digest = CrawlIdUtils.computeMd5(json);
		form.setMd5Digest(digest);
		String key = digest;
		PersistenceDao dao = this.context.getDao();
		StringBuilder sb = new StringBuilder();
		// Matches every stored record for this site and version. A null version is matched
		// explicitly so site-wide and per-version records never replace each other.
		sb.append("select from ").append(Crawler_CrawlInfoCacheTable.class.getName()).append(" where siteId==").append(site.getId());
		if (rulesverId != null) {
			key += ">" + rulesverId;
			sb.append(" & rulesVerId==").append(rulesverId);
		} else {
			sb.append(" & rulesVerId==null");
		}
		boolean exists = false;
		List<Crawler_CrawlInfoCacheTable> existingRecords = dao.findByQuery(sb.toString());
		if (existingRecords != null && !existingRecords.isEmpty())
			for (Crawler_CrawlInfoCacheTable cache : existingRecords) {
				// A record with the same digest is kept and the loop moves on. Every other record
				// for the pair is deleted, and a failed delete is logged without stopping the
				// loop.
				if (digest.equals(cache.getMd5Digest()))
					//no change, no need to create new one
				{
					exists = true;
					continue;
				}

				try {
					dao.deleteByObject(cache);
				} catch (Exception e) {
					AppLogger.logError(e.toString());
				}
			}
		// A new record is written only when no stored record already has this digest, so an
		// unchanged rebuild adds nothing.
		if (!exists) {
			Crawler_CrawlInfoCacheTable cache = new Crawler_CrawlInfoCacheTable();
			cache.setCreateDate(new Date());
			cache.setMd5Digest(digest);
			cache.setCrawlDataForm(form);
			cache.setSiteId(site.getId());
			cache.setRulesVerId(rulesverId);
			dao.saveOrUpdate(cache);
		}
		if (rulesverId == null) {
			//update that digest into site item
			SiteRepository siteDao = context.getSiteDao();
			site.setCacheMd5Digest(digest);
			siteDao.merge(site);
		}
		context.getCacheManager().getCache().put(key, form);
		return form;
	}

	@Override
	public CrawlConfig findCachedForm(String digest, Long rulesverId) {
		// A null or empty digest returns null at once, with no cache or datastore lookup.
		if (digest == null || "".equals(digest))
			return null;
		String key = digest;
		if (rulesverId != null)
			key += ">" + rulesverId;
		CrawlConfig crawlConfig = null;
		if (context.getCacheManager().getCache().containsKey(key)) {
			crawlConfig = context.getCacheManager().getCache().get(key);
		} else {
			StringBuilder sb = new StringBuilder();
			// With a null version the query does not filter on version, so any record with this
			// digest can match. The range 0 to 1, ordered by newest createDate first, takes only
			// the latest record.
			sb.append("select from ").append(Crawler_CrawlInfoCacheTable.class.getName()).append(" where md5Digest=='").append(digest).append("'");
			if (rulesverId != null) {
				sb.append(" & rulesVerId==").append(rulesverId);
			}
			sb.append(" order by createDate desc");
			PersistenceDao dao = this.context.getDao();
			PersistenceSession session = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
			PersistenceManager pm = session.getPersistenceManager();
			try {
				List<Crawler_CrawlInfoCacheTable> results = dao.doFindByQueryRange(pm, sb.toString(), 0, 1);
				if (results != null && !results.isEmpty()) {
					crawlConfig = results.get(0).getCrawlDataForm();
				}
			} catch (Exception ex) {
				// A query failure is logged and the method returns null. The finally block still
				// closes the session.
				ErrorLogger.logMessage(ex.getMessage());
			} finally {
				session.close();
			}
			// Misses are not cached, so an absent form is looked up in the datastore again on
			// every call.
			if (crawlConfig != null) {
				context.getCacheManager().getCache().put(key, crawlConfig);
			}
		}
		return crawlConfig;
	}

	@Override
	public CrawlConfig getFormForSite(Crawler_SiteTable site) {
		return createForm(site, null, null);
	}

	@Override
	public CrawlConfig getFormForRulesVer(Crawler_SiteTable site, Long rulesverId) {
		return createForm(site, rulesverId, null);
	}

	/**
	 * Builds the crawl form of a site from its data rules
	 */
	@Override
	public CrawlConfig createForm(Crawler_SiteTable site, Long rulesverId, Long[] rulesIds) {
		// A null rule version gives one rule group per version of the site, skipping versions
		// whose rule lookup returns null. With a version, there is a single group: the whole
		// version, or only the listed rule ids when the array is non-empty. A null site returns
		// null.
		if (site == null)
			return null;
		DataRulesRepository dataRulesRepository = context.getDataRulesRepository();
		List<List<RuleBean>> pageList = new ArrayList<List<RuleBean>>();
		List<RuleBean> cvList = null;
		if (rulesverId == null) {
			//get all data rule versions filter by site id
			DataRulesVerDao verDao = context.getDataRulesVerDao();
			List<Crawler_DataRulesVerTable> versions = verDao.findBySiteId(site.getId());

			if (versions != null && !versions.isEmpty())
				for (Crawler_DataRulesVerTable version : versions) {
					List<RuleBean> versionRules = dataRulesRepository.findRuleBeansByVersion(site.getId(), version.getId());
					if (versionRules != null)
						pageList.add(versionRules);
				}
		} else {
			if (rulesIds == null || rulesIds.length == 0) {
				cvList = dataRulesRepository.findRuleBeansByVersion(site.getId(), rulesverId);
			} else {
				cvList = dataRulesRepository.findRuleBeansByIds(site.getId(), rulesverId, rulesIds);
			}
			if (cvList != null)
				pageList.add(cvList);
		}
		CrawlConfig cf = new CrawlConfig();
		cf.setPages(pageList);
		// A missing maxSize becomes 0.
		cf.setMaxSize(site.getMaxSize() == null ? 0 : site.getMaxSize().intValue());
		cf.setLoop(site.isLoop());
		cf.setMerge(site.isMerge());
		cf.setRetryTimes(2);
		cf.setRetryTimes(context.getRetryCount());
		cf.setNewDataInEndPage(site.isNewDataInEndPage());
		cf.setSiteId(site.getId());
		cf.setSkipRows(site.getSkipRows());
		// trimToNull turns a blank callback property into null.
		cf.setCallbackUrl(StringUtils.trimToNull(context.getSystemConfig().getProperty("system.property.callback")));
		CrawlSession session = null;
		// The HTTP session, fetch plugin and URL check are loaded only when the site references
		// them. Otherwise they stay unset.
		if (site.getHttpRequestId() != null) {
			session = context.getHttpRequestStore().loadRequest(site.getHttpRequestId());
		}
		cf.setSession(session);
		if (site.getUrlfetchPluginId() != null) {
			cf.setUrlFetchPlugin(context.getPluginDao().findPlugin(site.getUrlfetchPluginId()));
		}
		Crawler_UrlCheckTable urlCheck = null;
		Long urlCheckId = site.getUrlCheckId();
		if (urlCheckId != null) {
			urlCheck = context.getDao().findById(Crawler_UrlCheckTable.class, urlCheckId);
			cf.setUrlCheck(urlCheck);
		}
		return cf;
	}
}
