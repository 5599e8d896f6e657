/*
 * Records crawl task log entries in a JDO store and keeps several caches in step with them: a
 * per-site running-task counter, a read-through cache of log entities, a cache of finish dates
 * keyed by the log id as a string, and a child index from a parent log id to its child log ids.
 * insertLog saves new entries and registers each one under its dependId in the child index.
 * finishLog copies counter totals onto an entry, marks it finished once, stores its finish date in
 * the cache and then drops its child-index entry. areChildrenFinished and isDependencyDone check
 * the finish-date cache first and fall back to the cached entity. The list methods fetch one page
 * of ids first and then load the full entities for those ids.
 */
package app.crawler;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

import java.util.Date;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * 抓取事件日志 dao
 */
public class CrawlDataLogService implements CrawlDataLogDao {
	
	/**
	 * Weak interner that hands back one canonical String per parent id, so addTaskRecord threads
	 * using equal ids lock the same object; an interned string can be collected once no thread
	 * holds it.
	 */
	private Interner<String> lockInterner = Interners.newWeakInterner();
	private AppContext context;
	
	public CrawlDataLogService(AppContext context){
		this.context = context;
	}
	
	@Override
	public void addRunningTask(Long siteId) {
		CacheManager cache = this.context.getCacheManager(); 
		cache.getRunningCounter().incrementCount(siteId, 1);
	}
	
	@Override
	public void removeRunningTask(Long siteId){
		CacheManager cache = this.context.getCacheManager(); 
		cache.getRunningCounter().incrementCount(siteId, -1);
	}
	
	@Override
	public long countRunningTasks(Long siteId){
		CacheManager cache = this.context.getCacheManager(); 
		RequestCounter counter = cache.getRunningCounter();
		return counter.getCount(siteId);
	}
	
	
	@SuppressWarnings("unused")
	public boolean isDependencyDone(Long dependId){
		boolean isFinished = false;
		if (dependId == null) return true;
		
		Crawler_CrawlDataLogTable topTask = getLatestLog(dependId);
		
		Long topTaskId = topTask.getDependId();
		if (topTaskId == null)  return true;
		
		Crawler_CrawlDataLogTable topParentTask = getLatestLog(topTaskId);
		String topParentTaskIdStr = String.valueOf(topTaskId);
		Date topParentFinishDate = this.context.getCacheManager().getFinishDates().get(topParentTaskIdStr);
		if (topParentTask.getIsFinished() || topParentFinishDate != null){
			isFinished = areChildrenFinished(topParentTask.getId());
		}
		
		return isFinished;
	}
	
	/**
	 * 子任务运行情况
	 * @param id 父任务 id
	 * @return 所有子任务是否已经完成
	 */
	@Override
	public boolean areChildrenFinished(Long id){
		// A null id, or an id with no children in the index, counts as finished. For each child, a
		// cached finish date under its id string counts first, and the entity flag is read only if
		// there is none. The loop stops at the first unfinished child, so for children [5, 6],
		// where 5 has a date and 6's flag is false, the result is false.
		if (id == null) return true;
		
		boolean allFinished = true;
		
		MemoryCache<String, Date> finishDates = this.context.getCacheManager().getFinishDates();
		CdcsKeyValueStore childIndex = this.context.getCacheManager().getChildIndex();
		
		List<Long> childs = childIndex.getList(id);
		if (childs == null || childs.isEmpty()) {
			return true;
		}
		
		for (Long cid : childs) {
			Date finished = finishDates.get(String.valueOf(cid));
			allFinished = allFinished && (finished != null || isChildFinished(cid));
			if(!allFinished)break;
		}
		
		return allFinished;
	}

	private boolean isChildFinished(Long cid){
		// Reads through getLatestLog, whose cached entity finishLog does not update, which is why
		// callers check the finish-date cache before calling this.
		return getLatestLog(cid).getIsFinished();
	}
	
	@Override
	public void resetLog(Long id){

	}
	
	@Override
	public void finishLog(Long id) {
		// Uses the current time as the finish date.
		finishLog(id, new Date()); 
	}
	
	@Override
	public void finishLog(Long id, Date lastRunDate) {
		// The same string key is used for the counter store lookups and the finish-date cache.
		final String key = String.valueOf(id);
		
		CounterStore counterStore = context.getCounterStore();
		
		// Counters are read before the transaction, and the same values go to the entity, the
		// counter store record and the webhook.
		Integer in    = counterStore.getCount(StatisticType.IN.name(),   key); 
		Integer out   = counterStore.getCount(StatisticType.OUT.name(),  key); 
		Integer fd    = counterStore.getCount(StatisticType.FD.name(),   key); 
		Integer ps    = counterStore.getCount(StatisticType.PS.name(),   key); 
		Integer fe    = counterStore.getCount(StatisticType.FE.name(),   key); 
		Integer errs  = counterStore.getCount(StatisticType.ERRS.name(), key); 
		
		boolean isCrawl = false;
		Date finishDate = lastRunDate;
		
		Long siteId = null;
		PersistenceDao dao = this.context.getDao();
		PersistenceSession session = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
		PersistenceManager pm = session.getManager();
		
		try {
			session.begin();
			
			Crawler_CrawlDataLogTable entity = pm.getObjectById(Crawler_CrawlDataLogTable.class, id);
			entity.setUrlQueueIn(in);
			entity.setUrlQueueOut(out);
			entity.setDataCount(fd);
			entity.setDeploySuccess(ps);
			entity.setUrlException(fe);
			entity.setRulesError(errs);
			// Only the first finish sets the date, status 1 and the flag. A repeated call keeps
			// the stored finish date, so the cache and the webhook report the original time, and
			// only a first finish of a CRAWL task triggers the record and the webhook.
			if (!entity.getIsFinished()){
				finishDate = lastRunDate;
				entity.setFinishDate(finishDate);
				entity.setStatus(1);
				entity.setIsFinished(true);
				
				String taskName = entity.getTaskName();
				if ("CRAWL".equals(taskName)) isCrawl = true;
				
			} else {
				finishDate = entity.getFinishDate();
			}
			
			siteId = entity.getSiteId();
			
			pm.makePersistent(entity);
			
			session.commit();
		} catch (Exception ex) {
			AppLogger.error("finished(Long id("+ id +"), Date finishDate), Log:"+ ex.getMessage());
		} finally{
			// If commit was not reached, for example after an exception, the still-active
			// transaction is rolled back before the session is closed.
			if (session.isActive()){
				session.rollback();
			}
			session.close();
		}
		
		// Runs even when the transaction failed; in that case finishDate is still lastRunDate and
		// siteId is still null.
		this.context.getCacheManager().getFinishDates().put(key, finishDate);
		this.context.getCounterStore().record(siteId, out, fd, fe, errs);
		
		if (isCrawl){
			this.context.getTaskRecord().addRecord(siteId, finishDate, in, out, fd, fe, errs);
			WebhookCacheEntry hook = this.context.getWebhookDao().getHookConfig(siteId);
			if (hook != null) {
				new StatsReporter(this.context).sendWebhook(siteId, hook.getUrl(), finishDate, fd, null, in, out, fe,
						errs);
			}
		}
		
		// Removes the child-index entry for this id once the entry is finished.
		this.context.getCacheManager().getChildIndex().removeEntry(id);
	}

	@Override
	public Crawler_CrawlDataLogTable findLog(Long id){
		return this.context.getDao().findById(Crawler_CrawlDataLogTable.class, id);
	}
	
	@Override
	public Crawler_CrawlDataLogTable getLatestLog(Long id){
		// Read-through cache: on a miss it stores whatever findLog returns, and later changes in
		// the store are not seen through this cache.
		MemoryCache<Long, Crawler_CrawlDataLogTable> cache = this.context.getCacheManager().getLogs();
		Crawler_CrawlDataLogTable entity = cache.get(id);
		if (entity == null){
			entity = findLog(id);
			cache.put(id, entity);
		}
		return entity;
	}
	
	@Override
	public Long addLog(Long siteId, String taskName, String queueName) {
		return insertLog(siteId, taskName, queueName, false, null);
	}
	
	@Override
	public Long addTask(Long siteId, String taskName, String queueName, boolean isChain){
		return insertLog(siteId, taskName, queueName, isChain, null);
	}
	
	/**
	 * Chain entries are saved as already finished, with status 1, zero queue counts and a
	 * finishDate equal to createDate. The rate is copied only when the queue name matches a
	 * configured queue.
	 */
	private Long insertLog(Long siteId, String taskName, String queueName, boolean isChain, Long dependId){
		PersistenceDao dao = this.context.getDao();
		
		Crawler_CrawlDataLogTable entity = new Crawler_CrawlDataLogTable();
		entity.setCreateDate(new Date());
		entity.setSiteId(siteId);
		entity.setQueueName(queueName);
		entity.setTaskName(taskName);
		entity.setStatus(0);
		
		entity.setIsFinished(isChain);
		
		if (isChain){
			entity.setUrlQueueIn(0);
			entity.setUrlQueueOut(0);
			entity.setFinishDate(entity.getCreateDate());
			entity.setStatus(1);
		}
		
		QueueDefinition cache = this.context.getTaskConfig().getQueues().get(entity.getQueueName());
		if (cache != null) entity.setRate(cache.getRate());
		
		entity.setDependId(dependId);
		// The id is read after this save, so both the child-index registration and the return
		// value rely on the save assigning it.
		dao.saveOrUpdate(entity); 
		
		this.context.getCounterStore().increment(1, StatisticType.CDL.name());
		// The CDL counter is raised globally and, when siteId is known, also under the site id.
		if (siteId != null) this.context.getCounterStore().increment(1, StatisticType.CDL.name(), String.valueOf(siteId));
		
		if (dependId != null) this.context.getCacheManager().getChildIndex().putValue(dependId, entity.getId());
		
		return entity.getId();
	}
	
	@Override
	public Long saveLog(Crawler_CrawlDataLogTable entity) {
		PersistenceDao dao = this.context.getDao();
		Long id = entity.getId();
		if (id != null){
			entity.setUpdateDate(new Date());
			entity = dao.updateById(Crawler_CrawlDataLogTable.class, id, entity);
		} else {
			entity.setIsFinished(false);
			entity.setStatus(0);
			entity.setCreateDate(new Date());
			entity.setUpdateDate(entity.getCreateDate());
			dao.saveOrUpdate(entity);
			
			this.context.getCounterStore().increment(1, StatisticType.CDL.name());
		}
		return entity.getId();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public int countLogs(Long siteId, String taskName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select  id from ")
		.append(Crawler_CrawlDataLogTable.class.getName())
		.append(" where siteId==").append(siteId)
		.append(" && isFinished==false")
		.append(" && taskName==taskNameParam parameters String taskNameParam");
		int count = 0;
		PersistenceDao dao = this.context.getDao();
		List<Long> entities = dao.findByQueryWithParams(sb.toString(), taskName); 
		if (entities != null && !entities.isEmpty()){
			TaskQueueConfig queueConfig = this.context.getTaskConfig();
			for (Long id : entities){
				if (queueConfig.tryAcquire(null, id) == 1){
					count++;
				}
			}
		}
		return count;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Crawler_CrawlDataLogTable> listLogs(Long siteId, int start, Integer size) {
		StringBuilder sb = new StringBuilder();
		sb.append("select id from ")
		.append(Crawler_CrawlDataLogTable.class.getName());
		if (siteId != null) sb.append(" where siteId==").append(siteId);
		
		sb.append(" order by createDate desc");
		
		PersistenceDao dao = this.context.getDao();
		List<Long> resultList = dao.findByQueryRange(sb.toString(), start , (start + size));
		
		if (resultList != null && !resultList.isEmpty()) {
			
			String sql = "select from "+ Crawler_CrawlDataLogTable.class.getName() + 
					" where :p.contains(id) order by createDate desc";
			
			return dao.findByQueryWithList(sql, resultList);
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Crawler_CrawlDataLogTable> listLogsByStatus(Long siteId, int start, Integer size) {
		StringBuilder sb = new StringBuilder();
		sb.append("select id from ")
		.append(Crawler_CrawlDataLogTable.class.getName())
		.append(" where siteId==").append(siteId)
		.append(" && isFinished == true ")
		.append(" order by createDate desc");
		
		PersistenceDao dao = this.context.getDao();
		List<Long> resultList = dao.findByQueryRange(sb.toString(), start , (start + size));
		
		if (resultList != null && !resultList.isEmpty()) {
			
			String sql = "select from "+ Crawler_CrawlDataLogTable.class.getName() + 
					" where :p.contains(id) order by createDate desc";
			
			return dao.findByQueryWithList(sql, resultList);
		} else {
			return null;
		}
	}
	 
	@Override
	public void setStatus(Long id, int status){
		PersistenceDao dao = this.context.getDao();
		PersistenceSession session = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
		PersistenceManager pm = session.getManager();
		
		try {
			session.begin();
			
			Crawler_CrawlDataLogTable entity = pm.getObjectById(Crawler_CrawlDataLogTable.class, id);
			entity.setStatus(status);
			
			pm.makePersistent(entity);
			
			session.commit();
		} catch (Exception ex) {
			AppLogger.error("updateStatus(Long id("+ id +"), int status), Log:"+ ex.getMessage());
		} finally{
			if (session.isActive()){
				session.rollback();
			}
			session.close();
		}
	}
 
	@SuppressWarnings("unchecked")
	@Override
	public List<Crawler_CrawlDataLogTable> listUnfinishedLogs(int start, Integer size) {
		StringBuilder sb = new StringBuilder();
		sb.append("select id from ")
		.append(Crawler_CrawlDataLogTable.class.getName())
		.append(" where isFinished == false && status==").append(0)
		.append("  order by createDate desc");
		
		PersistenceDao dao = this.context.getDao();
		List<Long> resultList = dao.findByQueryRange(sb.toString(), start , (start + size));
		
		if (resultList != null && !resultList.isEmpty()) {
			
			String sql = "select from "+ Crawler_CrawlDataLogTable.class.getName() + 
					" where :p.contains(id) order by createDate desc";
			
			return dao.findByQueryWithList(sql, resultList);
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Long addTaskRecord(Long parentId, Long siteId, String taskName, String queueName) {
		
		String sql = "select from " + Crawler_CrawlDataLogTable.class.getName() + 
				" where siteId == "+ siteId + 
				" && isFinished == false && taskName == taskNameParam"+
				" && queueName == queueNameParam && dependId ==" + parentId +
				" parameters String taskNameParam, String queueNameParam";
		
		Long logId = null;
		PersistenceDao dao = this.context.getDao();
		synchronized (lockInterner.intern(parentId.toString())) {
			PersistenceSession session = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
			PersistenceManager pm = session.getManager();
			try {
				Query query = pm.newQuery(sql);
				List<Crawler_CrawlDataLogTable> entities = (List<Crawler_CrawlDataLogTable>) query.execute(taskName, queueName);
				if (entities != null && !entities.isEmpty()){
					logId = entities.get(0).getId();
				}
			} finally {
				session.close();
			}
			if (logId == null){
				logId = insertLog(siteId, taskName, queueName, false, parentId);
			}
		}
		return logId;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Long> listIds(Long dependId) {
		StringBuilder sb = new StringBuilder();
		sb.append("select id from ")
		.append(Crawler_CrawlDataLogTable.class.getName())
		.append(" where dependId ==").append(dependId);
		
		PersistenceDao dao = this.context.getDao();
		return dao.findByQuery(sb.toString());
	}

}
