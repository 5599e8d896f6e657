/*
 * Stores, looks up, reorders and deletes crawler data-extraction rules through JDO queries, each
 * rule tied to a rules version by rulesVerId. Most reads open a session from
 * SpiderSessionProvider, run a JDOQL query, detach the results so they stay usable once the
 * session is closed in a finally block, and return them. Every write path (save, update, delete,
 * reorder and the touch methods) ends in notifyVersionChanged, which looks up the version and
 * evicts its site from the cache manager. Rule beans are built from detached rows and then given
 * the HTTP request, interface and plugin objects their ids point to.
 */
package app.crawler;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_HttpInterTable;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

public final class DataRulesRepositoryImpl implements DataRulesRepository {

	/**
	 * Source of every DAO, the HTTP request store and the cache manager used below; set once in
	 * the constructor.
	 */
	private AppContext daoProvider;

	public DataRulesRepositoryImpl(AppContext ctx) {
		this.daoProvider = ctx;
	}

	@Override
	public boolean isRuleNameTaken(Long siteId, Long ver, Long id, String name, String labelType) {
		// The version id is concatenated into the query text, while name and labelType are bound
		// to ruleName and ruleLabelType in that order by queryRules.
		String query = "select from " + Crawler_DataRulesTable.class.getName()
				+ " where rulesVerId==" + ver + " & name==:ruleName & labelType==:ruleLabelType";
		List<Crawler_DataRulesTable> list = queryRules(query, name, labelType);
		if (list == null || list.isEmpty())
			return false;
		if (id == null)
			return true;
		for (Crawler_DataRulesTable rule : list) {
			if (!rule.getId().equals(id))
				return true;
		}
		return false;
	}

	@Override
	public Crawler_DataRulesTable findRule(Long rulesVerId, String name, String labelType) {
		String q = "select from " + Crawler_DataRulesTable.class.getName()
				+ " where rulesVerId==" + rulesVerId + " && name==:ruleName & labelType==:ruleLabelType";
		List<Crawler_DataRulesTable> rules = queryRules(q, name, labelType);
		// Only the first match is returned; null when nothing matches.
		return rules == null || rules.isEmpty()? null : rules.get(0);
	}

	@Override
	public List<Crawler_DataRulesTable> findRulesBySearchMode(Long rulesVerId, String mode) {
		String q = "select from " + Crawler_DataRulesTable.class.getName()
				+ " where rulesVerId==" + rulesVerId + " && searchMode==:mode";
		return queryRules(q, mode);
	}

	@SuppressWarnings("unchecked")
	private List<Crawler_DataRulesTable> queryRules(String q, Object... params) {
		PersistenceDao dal = daoProvider.getDao();
		PersistenceSession persistSession = SpiderSessionProvider.getInstance().getSession(dal.getPersistenceManagerFactory());
		PersistenceManager pManager = persistSession.getManager();
		try {
			Query query = pManager.newQuery(q);
			List<Crawler_DataRulesTable> rules = (List<Crawler_DataRulesTable>) query.executeWithArray(params);
			if (rules != null && !rules.isEmpty()) {
				rules = new ArrayList<Crawler_DataRulesTable>(pManager.detachCopyAll(rules));
			}
			return rules;
		} finally {
			// Closing in finally ends the session even when the query throws.
			persistSession.close();
		}
	}

	@Override
	public Long saveRule(Crawler_DataRulesTable rule) {
		// The create date is reset on every save, including updates through saveOrUpdate, and it
		// is the last sort key in the ordered finders, so a re-saved rule sorts after others with
		// the same label type and index.
		rule.setCreateDate(new Date());
		PersistenceDao dal = daoProvider.getDao();
		dal.saveOrUpdate(rule);
		notifyVersionChanged(rule.getRulesVerId());
		// The id is read from the passed rule after saveOrUpdate, which is where a new rule gets
		// its id if one is assigned.
		return rule.getId();
	}

	@Override
	public boolean updateRule(Crawler_DataRulesTable rule) {
		PersistenceDao dal = daoProvider.getDao();
		dal.update(rule);
		notifyVersionChanged(rule.getRulesVerId());
		return true;
	}

	@Override
	public boolean deleteRulesByVersion(Long verId) {
		String q = "select from " + Crawler_DataRulesTable.class.getName() + " where rulesVerId==" + verId;
		PersistenceDao dal = daoProvider.getDao();
		// Removes every rule of the version with one query-based delete before the cache of its
		// site is evicted.
		dal.deleteByQuery(q);
		notifyVersionChanged(verId);
		return true;
	}

	@Override
	public boolean deleteRules(Long siteId, Long verId, Long[] ruleIds) {
		PersistenceDao dal = daoProvider.getDao();
		// Each id is deleted separately; verId is not checked against the rules' own version and
		// serves only to choose which site cache to evict.
		for (Long ruleId : ruleIds) {
			dal.deleteById(Crawler_DataRulesTable.class, ruleId);
		}
		notifyVersionChanged(verId);
		return true;
	}
	
	@Override
	public boolean reorderRules(Long siteId, Long verId, Long[] orderIds, String labelType) {
		// The position of an id in orderIds becomes its new index: for [12, 5, 9], rule 12 gets 0,
		// rule 5 gets 1 and rule 9 gets 2.
		int len = orderIds.length;
		// rule id -> new position in the given order
		Map<Long, Integer> map = new HashMap<Long, Integer>(len);
		for(int i=0; i<len; i++) {
			// A duplicated id keeps the last position it appears at.
			map.put(orderIds[i], i);
		}
		String q = "select from " + Crawler_DataRulesTable.class.getName()
					+ " where rulesVerId==" + verId + " & labelType==:ruleLabelType order by index desc";
		PersistenceDao dal = daoProvider.getDao();
		PersistenceSession persistSession = SpiderSessionProvider.getInstance().getSession(dal.getPersistenceManagerFactory());
		PersistenceManager pManager = persistSession.getManager();
		List<Crawler_DataRulesTable> result = null;
		try {
			// The rows stay attached inside the transaction, so the setIndex calls are written to
			// the store at commit without an explicit save.
			persistSession.begin();
			result = (List<Crawler_DataRulesTable>) pManager.newQuery(q).execute(labelType);
			for(Crawler_DataRulesTable ruleTable: result){
				// Rules of this version and label type that are missing from orderIds keep their
				// old index, which may equal a newly assigned one.
				if(map.containsKey(ruleTable.getId())) {
					ruleTable.setIndex(map.get(ruleTable.getId()));
				}
			}
			persistSession.commit();
		} catch (Exception e) {
			if (persistSession.isActive())
				persistSession.rollback();
			ErrorLogger.log(e);
			return false;
		} finally {
			persistSession.close();
		}
		// Eviction runs only after a successful commit.
		notifyVersionChanged(verId);
		return true;
	}

	@Override
	public void touchVersionsByFilterPlugin(Long pid) {
		String q = "select from " + Crawler_DataRulesTable.class.getName() 
					+ " where filterPluginId==" + pid;
		PersistenceDao dal = daoProvider.getDao();
		List<Crawler_DataRulesTable> result = dal.findByQuery(q);
		if (result == null || result.isEmpty())
			return;
		Map<Long, Integer> map = new HashMap<Long, Integer>();
		for (Crawler_DataRulesTable rule : result) {
			if (map.containsKey(rule.getRulesVerId())) {
				continue;
			} else {
				map.put(rule.getRulesVerId(), 0);
				notifyVersionChanged(rule.getRulesVerId());
			}
		}
	}
	
	@Override
	public void touchVersionsByFileSavePlugin(Long pid) {
		String q = "select from " + Crawler_DataRulesTable.class.getName() + " where fileSavePluginId==" + pid;
		PersistenceDao dal = daoProvider.getDao();
		List<Crawler_DataRulesTable> result = dal.findByQuery(q);
		if (result == null || result.isEmpty())
			return;
		Map<Long, Integer> map = new HashMap<Long, Integer>();
		for (Crawler_DataRulesTable rule : result) {
			if (map.containsKey(rule.getRulesVerId())) {
				continue;
			} else {
				map.put(rule.getRulesVerId(), 0);
				notifyVersionChanged(rule.getRulesVerId());
			}
		}
	}

	@Override
	public void touchVersionsByFilterInter(Long iid) {
		String q = "select from " + Crawler_DataRulesTable.class.getName() + " where filterInterId==" + iid;
		PersistenceDao dal = daoProvider.getDao();
		List<Crawler_DataRulesTable> result = dal.findByQuery(q);
		if (result == null || result.isEmpty())
			return;
		Map<Long, Integer> map = new HashMap<Long, Integer>();
		for (Crawler_DataRulesTable rule : result) {
			if (map.containsKey(rule.getRulesVerId())) {
				continue;
			} else {
				map.put(rule.getRulesVerId(), 0);
				notifyVersionChanged(rule.getRulesVerId());
			}
		}
	}

	@Override
	public void notifyVersionChanged(Long verId) {
		// drop the cached data of the site owning this rules version
		Crawler_DataRulesVerTable ver = daoProvider.getDataRulesVerDao().getById(verId);
		daoProvider.getCacheManager().evictSite(ver.getSiteId());
	}
	
	@Override
	public List<Crawler_DataRulesTable> findRulesByVersion(Long siteId, Long verId) {
		PersistenceDao dal = daoProvider.getDao();
		String q = "select from " + Crawler_DataRulesTable.class.getName()
				+ " where rulesVerId==" + verId + " order by labelType asc, index asc, createDate asc";
		List<Crawler_DataRulesTable> rules = null;
		PersistenceSession persistSession = SpiderSessionProvider.getInstance().getSession(dal.getPersistenceManagerFactory());
		PersistenceManager pManager = persistSession.getManager();
		try {
			pManager.getFetchGroup(Crawler_DataRulesTable.class, "serializedField").addMembers(new String[] {"excludeHtmlTags", "mustContainText", 
					"cantContainText", "excludeText", "replaceText", "convertEncode"});
			pManager.getFetchPlan().addGroup("serializedField");
			rules = dal.doFindByQuery(pManager, q);
			if (rules != null && !rules.isEmpty()) {
				rules = (List<Crawler_DataRulesTable>)pManager.detachCopyAll(rules);
			}
		} finally {
			persistSession.close();
		}
		return rules;
	}

	@Override
	@Deprecated
	public List<Crawler_DataRulesTable> findRulesBySiteId(Long siteId) {
		PersistenceDao dal = daoProvider.getDao();
		String q = "select from " + Crawler_DataRulesTable.class.getName()
					+ " where siteId==" + siteId + " order by labelType asc, index asc, createDate asc";
		List<Crawler_DataRulesTable> rules = null;
		PersistenceSession persistSession = SpiderSessionProvider.getInstance().getSession(dal.getPersistenceManagerFactory());
		PersistenceManager pManager = persistSession.getManager();
		try {
			pManager.getFetchGroup(Crawler_DataRulesTable.class, "serializedField").addMembers(new String[] {"excludeHtmlTags", "mustContainText", 
					"cantContainText", "excludeText", "replaceText", "convertEncode"});
			pManager.getFetchPlan().addGroup("serializedField");
			rules = dal.doFindByQuery(pManager, q);
			if (rules != null && !rules.isEmpty()) {
				rules = (List<Crawler_DataRulesTable>)pManager.detachCopyAll(rules);
			}
		} finally {
			persistSession.close();
		}
		return rules;
	}

	@Override
	public Crawler_DataRulesTable findRuleById(Long id) {
		Crawler_DataRulesTable result = null;
		PersistenceDao dal = daoProvider.getDao();
		PersistenceSession persistSession = SpiderSessionProvider.getInstance().getSession(dal.getPersistenceManagerFactory());
		PersistenceManager pManager = persistSession.getManager();
		try {
			pManager.getFetchGroup(Crawler_DataRulesTable.class, "serializedField").addMembers(new String[] {"excludeHtmlTags", "mustContainText", 
					"cantContainText", "excludeText", "replaceText", "convertEncode"});
			pManager.getFetchPlan().addGroup("serializedField");
			result = dal.findByIdQuietly(pManager, Crawler_DataRulesTable.class, id);
			if (result == null)
				LogUtil.warn(Crawler_DataRulesTable.class.getName() + ", Object by id'" + id + "' not found");
		} finally {
			persistSession.close();
		}
		return result;
	}
	
	/**
	 * Maps a detached row onto a RuleBean by position. The null arguments are not filled from the
	 * row, the site id comes from the caller, and a null unique flag becomes false. The referenced
	 * request, interface and plugins are attached after construction.
	 */
	private RuleBean toRuleBean(Long siteId, Crawler_DataRulesTable dbRule) {
		com.evsaro.crawler.bean.RuleBean rule = new com.evsaro.crawler.bean.RuleBean(
			dbRule.getId(), 
			null,
			dbRule.getName(), 
			dbRule.getIsAbsolute(), 
			dbRule.getIsCantNull(), 
			dbRule.getIsOffset(), 
			dbRule.getSearchMode(), 
			dbRule.getSearchRegex(), 
			dbRule.getStartString(), 
			dbRule.getEndString(), 
			dbRule.getExcludeHtmlTags(), 
			dbRule.getMustContainText(), 
			dbRule.getCantContainText(), 
			dbRule.getExcludeText(), 
			dbRule.getReplaceText(), 
			dbRule.getRegexFilter(), 
			dbRule.getFunctionExpression(), 
			dbRule.getTextLen(), 
			dbRule.getIndex(), 
			null,
			dbRule.getMergeRules(), 
			dbRule.getFilterSort(), 
			dbRule.getValueFromLabel(), 
			dbRule.getIsPublic(), 
			null,
			dbRule.getIsDownload(), 
			dbRule.getFileSavePluginRegex(), 
			dbRule.getIsTemp(), 
			dbRule.getIsLoop(), 
			dbRule.getIsStartPosition(), 
			dbRule.getLabelType(), 
			dbRule.getIsConvertEncoding(), 
			dbRule.getConvertEncode(), 
			dbRule.getIsRegexMustContainText(), 
			dbRule.getIsRegexCantContainText(), 
			dbRule.getIsRegexExcludeText(), 
			dbRule.getIsRegexReplaceText(), 
			dbRule.getIsDefaultValue(), 
			dbRule.getDefaultValue(), 
			dbRule.getLabelCombination(), 
			dbRule.getFileSaveSubDir(), 
			dbRule.getAbsoluteUrlRegex(), 
			dbRule.getAbsoluteUrlBase(), 
			null,
			null,
			dbRule.getFilterInterId(), 
			dbRule.getFilterPluginId(), 
			dbRule.getIsDataOrigin(), 
			dbRule.getDataOrigin(), 
			dbRule.getJavascriptFilter(), 
			siteId, 
			dbRule.getIsSingleMatch(), 
			dbRule.getTextComposition(), 
			dbRule.getIsHtmlPreprocess(), 
			dbRule.getLoopSplit(), 
			dbRule.getRulesVerId(), 
			dbRule.getSelectExpress(), 
			dbRule.getSelectType(), 
			dbRule.getSelectAttr(), 
			dbRule.getIsFetchUrl(), 
			null,
			dbRule.getFetchUrlHttpRequestParams(), 
			dbRule.getUnique() == null ? false : dbRule.getUnique(),
			dbRule.getAutoProperty(),
			dbRule.getFetchUrlAutoExtract());
		// Each referenced object is looked up only when its id is set; the filter plugin comes
		// from getPluginConfig while the file-save plugin comes from findPlugin.
		if(dbRule.getFetchUrlHttpRequestId() != null) {
			rule.setFetchUrlHttpRequest(daoProvider.getHttpRequestStore().getRequest(dbRule.getFetchUrlHttpRequestId()));
		}
		if(dbRule.getFilterInterId() != null) {
			rule.setFilterInter(daoProvider.getDao().findById(Crawler_HttpInterTable.class, dbRule.getFilterInterId()));
		}
		if(dbRule.getFilterPluginId() != null) {
			rule.setFilterPlugin(daoProvider.getPluginDao().getPluginConfig(dbRule.getFilterPluginId()));
		}
		if(dbRule.getFileSavePluginId() != null) {
			rule.setFileSavePlugin(daoProvider.getPluginDao().findPlugin(dbRule.getFileSavePluginId()));
		}
		return rule;
	}

	@Override
	public List<RuleBean> findRuleBeansByVersion(Long siteId, Long verId) {
		String q = "select from " + Crawler_DataRulesTable.class.getName()
				+ " where rulesVerId==" + verId + " order by index asc, createDate asc";
		List<Crawler_DataRulesTable> rules = null;
		PersistenceDao dal = daoProvider.getDao();
		PersistenceSession persistSession = SpiderSessionProvider.getInstance().getSession(dal.getPersistenceManagerFactory());
		PersistenceManager pManager = persistSession.getManager();
		try {
			pManager.getFetchGroup(Crawler_DataRulesTable.class, "serializedField").addMembers(new String[] {"excludeHtmlTags", "mustContainText", 
					"cantContainText", "excludeText", "replaceText", "convertEncode"});
			pManager.getFetchPlan().addGroup("serializedField");
			rules = dal.doFindByQuery(pManager, q);
			if (rules != null && !rules.isEmpty()) {
				rules = (List<Crawler_DataRulesTable>)pManager.detachCopyAll(rules);
			}
		} finally {
			persistSession.close();
		}
		if(rules != null && !rules.isEmpty()) {
			List<com.evsaro.crawler.bean.RuleBean> ruleBeans = new ArrayList<com.evsaro.crawler.bean.RuleBean>();
			for(Crawler_DataRulesTable dbRule: rules) {
				ruleBeans.add(toRuleBean(siteId, dbRule));
			}
			return ruleBeans;
		} else {
			return null;
		}
	}

	@Override
	public List<RuleBean> findRuleBeansByIds(Long siteId, Long verId, Long[] ids) {
		String q = "select from " + Crawler_DataRulesTable.class.getName()
				+ " where rulesVerId==" + verId + " & :p.contains(id) order by index asc, createDate asc";
		List<Crawler_DataRulesTable> rules = null;
		PersistenceDao dal = daoProvider.getDao();
		PersistenceSession persistSession = SpiderSessionProvider.getInstance().getSession(dal.getPersistenceManagerFactory());
		PersistenceManager pManager = persistSession.getManager();
		try {
			pManager.getFetchGroup(Crawler_DataRulesTable.class, "serializedField").addMembers(new String[] {"excludeHtmlTags", "mustContainText", 
					"cantContainText", "excludeText", "replaceText", "convertEncode"});
			pManager.getFetchPlan().addGroup("serializedField");
			// The ids are bound as the collection parameter p, so ids that are not in the given
			// version simply yield no row.
			rules = dal.doFindByQueryWithList(pManager, q, Arrays.asList(ids));
			if (rules != null && !rules.isEmpty()) {
				rules = (List<Crawler_DataRulesTable>)pManager.detachCopyAll(rules);
			}
		} finally {
			persistSession.close();
		}
		if (rules != null && !rules.isEmpty()) {
			List<com.evsaro.crawler.bean.RuleBean> ruleBeans = new ArrayList<com.evsaro.crawler.bean.RuleBean>();
			for (Crawler_DataRulesTable dbRule : rules) {
				ruleBeans.add(toRuleBean(siteId, dbRule));
			}
			return ruleBeans;
		} else {
			return null;
		}
	}

	@Override
	public boolean hasRulesForSite(Long siteId) {
		List<Crawler_DataRulesVerTable> verList = daoProvider.getDataRulesVerDao().findBySiteId(siteId);
		if(verList == null || verList.isEmpty()) {
			return false;
		}
		List<Long> verIds = new ArrayList<Long>();
		for(Crawler_DataRulesVerTable verTable: verList) {
			verIds.add(verTable.getId());
		}
		String query = "select from " + Crawler_DataRulesTable.class.getName()
				+ " where :p.contains(rulesVerId)";
		PersistenceDao dal = daoProvider.getDao();
		long count = dal.countByQueryWithParams(query, verIds);
		if(count < 1) {
			return false;
		} else {
			return true;
		}
	}

	/** Sets the value of rule id of the rules version; false when the version has no such rule of that label type. */
	@Override
	public boolean updateValue(Long siteId, Long verId, Long id, String value, String labelType) {
		Crawler_DataRulesTable rule = findRuleById(id);
		// The rule must exist, belong to verId and have exactly the given label type; labelType
		// must not be null, since equals is called on it.
		if (rule == null || !rule.getRulesVerId().equals(verId) || !labelType.equals(rule.getLabelType()))
			return false;
		// The value is stored as the rule's default value, and updateRule then evicts the site
		// cache.
		rule.setDefaultValue(value);
		return updateRule(rule);
	}
}
