/*
 * Keeps crawl bot records in the context's persistence DAO and keeps the spider pool, the task
 * config and the readiness flag stored under the SPLC bot setting in step with them. Each write
 * goes through the DAO and evicts the bot's cache entry by id. Most writes then call refreshPool,
 * which empties the pool and recomputes readiness. listSpiders returns the loaded pool, or builds
 * one from bots that are not Invalid and marks them Busy. removeByUrl swaps the removed bot's pool
 * entry for a Free bot. Remote calls to a bot's url check its health, read its deploy info and set
 * its callback url.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlBotTable;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.apache.commons.lang.StringUtils;

public final class CrawlBotService implements CrawlBotDao{
	private AppContext context;
	
	public CrawlBotService(AppContext ctx) {
		context = ctx;
	}
	
	
	@Override
	public boolean hasSpiders() {
		// The flag is cached in bot settings under SPLC. On a miss it is computed once through the
		// bot DAO and stored, so later calls skip the count until refreshPool rewrites it.
		String flag = null;
		if(context.getBotSettings().containsKey(LogType.SPLC.name())) 
			flag = context.getBotSettings().get(LogType.SPLC.name());
		else {
			if(context.getBotDao().isSpiderReady()) flag = "Y";
			else flag = "N";
			context.getBotSettings().putValue(LogType.SPLC.name(), flag);
		}
		if("Y".equals(flag)) return true;
		return false;
	}
	
	
	
	@Override
	public boolean isSpiderReady() {
		// This counts every bot row regardless of status, so a table holding only Invalid bots
		// still reports ready.
		String sql = "select from " + Crawler_CrawlBotTable.class.getName();
		long count = context.getDao().countByQuery(sql);
		if(count > 0) return true;
		return false;
	}

	
	
	@Override
	public Long saveBot(Long id, String url, Integer rate,
		String ver, String project, String key, String rpcAuth, Boolean isSpiderPool) {
		Crawler_CrawlBotTable entity = new Crawler_CrawlBotTable(id, url, rate, null, rpcAuth);
		entity.setVer(ver);
		entity.setProject(project);
		entity.setKey(key);
		entity.setIsSpiderPool(isSpiderPool);
		// insertBot overwrites status and both dates, so any such values set on the entity before
		// this call are replaced.
		return insertBot(entity);
	}
	
	
	@Override
	public Long insertBot(Crawler_CrawlBotTable entity) {
		// Every new bot starts Free, which makes it a candidate for queryFreeBots and
		// queryBotsToAcquire.
		entity.setStatus("Free");
		entity.setCreateDate(new Date());
		entity.setUpdateDate(entity.getCreateDate());
		context.getDao().saveOrUpdate(entity);
		// Refreshing after the save lets the SPLC flag and context readiness see the new row, and
		// makes the pool rebuild on the next listSpiders.
		refreshPool();
		return entity.getId();
	}
	
	
	@Override
	public boolean removeById(Long id) {
		// This returns true whether or not a row with that id existed.
		context.getDao().deleteById(Crawler_CrawlBotTable.class, id);
		context.getCacheManager().evict(id);
		refreshPool();
		return true;
	}

	

	@Override
	public boolean updateBot(Crawler_CrawlBotTable entity) {
		context.getCacheManager().evict(entity.getId());
		context.getDao().update(entity);
		refreshPool();
		return true;
	}
	
	

	@Override
	public boolean mergeBot(Crawler_CrawlBotTable entity) {
		// mergeBot stamps updateDate and writes by primaryKey(). It evicts after the write, while
		// updateBot evicts before it.
		entity.setUpdateDate(new Date());
		context.getDao().updateById(Crawler_CrawlBotTable.class, 
				entity.primaryKey(), entity);
		context.getCacheManager().evict(entity.getId());
		refreshPool();
		return true;
	}
	
	
	
	@Override
	public void refreshPool() {
		// Clearing the pool forces the next listSpiders to rebuild it from the table. Readiness is
		// written both to bot settings, which hasSpiders reads, and to the context.
		context.getSpiderPool().clearPool();
		context.getTaskConfig().reset();
		boolean flag = isSpiderReady();
		if(flag) context.getBotSettings().putValue(LogType.SPLC.name(), "Y");
		else context.getBotSettings().putValue(LogType.SPLC.name(), "N");
		context.setSpiderReady(flag);
	}
	

	
	@Override
	public Crawler_CrawlBotTable getBot(Long id) {
		return context.getDao().findById(
				Crawler_CrawlBotTable.class, id);
	}

	
	@Override
	@SuppressWarnings("unchecked")
	public List<Crawler_CrawlBotTable> listAll() {
		String sql = "select from " + Crawler_CrawlBotTable.class.getName();
		return context.getDao().<Crawler_CrawlBotTable>findByQuery(sql);
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public List<Crawler_CrawlBotTable> listBots(String url, Integer start, Integer limit) {
		// Fetching is done in two steps: the first query takes one page of ids, and the second
		// loads those entities ordered by createDate descending. Only that page is sorted. start
		// and limit must be non-null because start+limit unboxes them; start 20 and limit 10 ask
		// for range 20 to 30.
		String sql = "select id from "+Crawler_CrawlBotTable.class.getName();
		List<String> params = new ArrayList<String>();
	    if (StringUtils.isNotEmpty(url)) {
	      sql=sql+" where url==urlParam parameters String urlParam";
	      params.add(url);
	    }
	    List<Long> ids = null;
	    PersistenceDao mgr = context.getDao();
	    // params is never null here, and it is empty only when url is empty, which runs the
	    // unfiltered query.
	    if (params == null || params.isEmpty()) {
	      ids = mgr.findByQueryRange(sql, start, start+limit); 
	    } else {
	      ids = mgr.findByQueryRangeWithParams(sql,start,start+limit,params.toArray());
	    }
	    if (ids != null && !ids.isEmpty()) {
	      sql="select from "+Crawler_CrawlBotTable.class.getName()+
	    		  " where :p.contains(id) order by createDate desc";
	      return mgr.<Crawler_CrawlBotTable>findByQueryWithList(sql, ids);
	    } 
	    // No match gives null rather than an empty list, so callers must check for null.
	    return null;
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public List<Crawler_CrawlBotTable> listBotsByUrl(String url) {
		// This works like listBots without paging. An empty url lists every bot.
		String sql = "select id from " + Crawler_CrawlBotTable.class.getName();
		List<String> params = new ArrayList<String>();
	    if (StringUtils.isNotEmpty(url)) {
	      sql=sql+" where url==urlParam parameters String urlParam";
	      params.add(url);
	    }
	    List<Long> ids = null;
	    PersistenceDao mgr = context.getDao();
	    if (params == null || params.isEmpty()) {
	      ids = mgr.findByQuery(sql); 
	    } else {
	      ids = mgr.findByQueryWithParams(sql, params.toArray());
	    }
	    if (ids != null && !ids.isEmpty()) {
	      sql="select from "+Crawler_CrawlBotTable.class.getName()+
	    		  " where :p.contains(id) order by createDate desc";
	      return mgr.<Crawler_CrawlBotTable>findByQueryWithList(sql, ids);
	    } 
	    return null;
	}
	
	
	@Override
	public List<Crawler_CrawlBotTable> listPoolBots() {
		String sql = "select id from " + Crawler_CrawlBotTable.class.getName();
		sql+=" where isSpiderPool==isSpiderPoolParam parameters Boolean isSpiderPoolParam";
		List<Boolean> params = new ArrayList<Boolean>();
	    // params always holds one element, so the parameterised branch below is always the one
	    // taken.
	    params.add(true);
	    List<Long> ids = null;
	    PersistenceDao mgr = context.getDao();
	    if (params == null || params.isEmpty()) {
	    	ids = mgr.findByQuery(sql); 
	    } else {
	    	ids = mgr.findByQueryWithParams(sql, params.toArray());
	    }
	    if (ids != null && !ids.isEmpty()) {
	    	sql="select from "+Crawler_CrawlBotTable.class.getName()
	    			+" where :p.contains(id) order by createDate desc";
	    	return mgr.findByQueryWithList(sql, ids);
	    } 
		return null;
	}
	

	
	@Override
	public final boolean removeByUrl(String url) {
		// Only the first matching row is recycled and deleted. The result tells whether any row
		// matched.
		String sql = "select from " + Crawler_CrawlBotTable.class.getName() 
			+" where url==urlParam parameters String urlParam";
		List<Crawler_CrawlBotTable> list = context
				.getDao().findByQueryWithParams(sql, url);
		boolean existed=false;
		if(list!=null&&!list.isEmpty()) {
			existed=true;
			// Recycling runs while the row still exists, and the row is deleted afterwards.
			recycleCrawlBot(list.get(0));
			context.getDao().deleteById(Crawler_CrawlBotTable.class, list.get(0).getId());
		}
		return existed;
	}
	
	
	/**
	 * The cache and task config are always reset. The pool is rebuilt only when it is already
	 * loaded: entries for the removed url are dropped, at most one Free bot is added and marked
	 * Busy, and the result is saved.
	 */
	private final void recycleCrawlBot(Crawler_CrawlBotTable entity) {
		Long id = entity.getId();
		String url = entity.getUrl();
		context.getCacheManager().evict(id);
		context.getTaskConfig().reset();
		List<PoolEntry> dataSource = null;
		if(!context.getSpiderPool().isPoolLoaded()) return;
		dataSource = context.getSpiderPool().loadPool();
		if(dataSource!=null) {
			List<PoolEntry> newSource = new ArrayList<PoolEntry>();
			for(PoolEntry item : dataSource) {
				// Entries are matched by url, so every pool entry with that url is removed, not
				// just one.
				if(!item.getUrl().equals(url)) 
				newSource.add(item);
			}
			List<Crawler_CrawlBotTable> free = this.queryFreeBots(1);
			if(free!=null&&!free.isEmpty()) {
				Crawler_CrawlBotTable freeBot = free.get(0);
				newSource.add(toPoolEntry(freeBot));
				// Marking the bot Busy keeps it out of later queryFreeBots results.
				freeBot.setStatus("Busy");
				context.getDao().update(freeBot);
			}
			context.getSpiderPool().savePool(newSource);
		}
	}
	
	
	private PoolEntry toPoolEntry(Crawler_CrawlBotTable bot) {
		PoolEntry item = new PoolEntry();
		item.setKey(bot.getKey());
		// The rate is stored as text, and a null rate stays null.
		item.setRate(bot.getRate() == null ? null : bot.getRate().toString());
		// setUrl runs before setId, so the entry's sortKey ends as ">" plus the id whenever the id
		// is non-null.
		item.setUrl(bot.getUrl());
		item.setId(bot.getId());
		item.setRpcAuth(bot.getRpcAuth());
		return item;
	}
	
	
	@Override
	public final void reload() {
		// Every bot is set Free and its url is unregistered and cleaned up before the pool is
		// cleared. An empty table returns early and leaves the pool and task config untouched.
		List<Crawler_CrawlBotTable> activeBots = loadAllBots();
		if(activeBots==null||activeBots.isEmpty()) return;
		int len=activeBots.size();
		Crawler_CrawlBotTable activeBot = null;
		String url = null;
		for(int i=0;i<len;i++) {
			activeBot = activeBots.get(i);
			url = activeBot.getUrl();
			activeBot.setStatus("Free");
			context.getDao().update(activeBot);
			CrawlerRegistry.unregister(context, url);
			BotCleanupHelper.cleanup(context, url);
		}
		context.getSpiderPool().clearPool();
		context.getTaskConfig().reset();
	}
	
	
	
	@Override
	public final List<PoolEntry> listSpiders() {
	    Integer dSize = null;
	    List<PoolEntry> dataSource = null;
	    if(context.getSpiderPool().isPoolLoaded()) {
	    	// A loaded pool is returned as it is, with no new bots acquired.
	    	dataSource = context.getSpiderPool().loadPool();
	    	return dataSource;
	    } else {
	    	String tmp = context.getSystemConfig()
	    			.getProperty("system.property.pool.size");
	    	// A missing or unparsable pool size leaves dSize null, which queryBotsToAcquire treats
	    	// as no limit. A parse failure is only logged.
	    	if(tmp!=null&&!"".equals(tmp)) {
		      try {
		    	  dSize = Integer.valueOf(tmp);
		      }
		      catch (NumberFormatException nex) {
		        AppLogger.warn(nex.getMessage());
		      }
	    	}
	   		dataSource = new ArrayList<PoolEntry>();
	    }
	    
	    // Each acquired bot is appended and set Busy. The pool is saved only when at least one bot
	    // was found; otherwise an empty list is returned and the pool stays unloaded.
	    List<Crawler_CrawlBotTable> freeSpiders = queryBotsToAcquire(dSize);
	    Crawler_CrawlBotTable spider = null;
	    if(freeSpiders!=null&&!freeSpiders.isEmpty()) {
	    	int len = freeSpiders.size();
	    	for(int i=0;i<len;i++) {
	    		spider = freeSpiders.get(i);
	    		dataSource.add(toPoolEntry(spider));
	    		spider.setStatus("Busy");
	    		context.getDao().update(spider);
	    	}
	    	context.getSpiderPool().savePool(dataSource);
	    }

	    return dataSource;
	}
	
	
	private List<Crawler_CrawlBotTable> queryBotsToAcquire(Integer limit) { 
		// Ordering by the status string puts "Busy" before "Free". With limit 2 and rows Free,
		// Busy, Free, the result is Busy then Free.
		String sql="select from "+Crawler_CrawlBotTable.class.getName()+
				" where status!='"+"Invalid"+"' order by status";
 		List<Crawler_CrawlBotTable> result = null; 
 		// A limit that is null, zero or negative returns all matching rows.
 		if (limit != null && limit > 0)
	      result = context.getDao().findByQueryRange(sql, 0, limit); 
	    else {  
	      result = context.getDao().findByQuery(sql);
	    }
		return result;
	}
	
	
	private List<Crawler_CrawlBotTable> loadAllBots(){
		return listAll();
	}
	

	private List<Crawler_CrawlBotTable> queryFreeBots(Integer limit) { 
		// This matches status exactly "Free", so Busy and Invalid bots are excluded.
		String sql="select from "+Crawler_CrawlBotTable.class.getName()+
	    			" where status=='"+"Free"+"'";
 		List<Crawler_CrawlBotTable> result = null; 
 		if(limit != null && limit > 0)
 			result = context.getDao().findByQueryRange(sql, 0, limit); 
	    else {  
	      result = context.getDao().findByQuery(sql);
	    }
		return result;
	}
	
	
	@Override
	public Integer countAll() {
		String sql="select from "+Crawler_CrawlBotTable.class.getName();
	    return context.getDao().countByQuery(sql);
	}
	
	
	@Override
	public Integer countByUrl(String url) {
		// An empty url passes an empty parameter array and counts all ids.
		String sql="select id from "+Crawler_CrawlBotTable.class.getName();
		List<String> params = new ArrayList<String>();
	    if (StringUtils.isNotEmpty(url)) {
	      sql=sql+" where url==urlParam parameters String urlParam";
	      params.add(url);
	    }
	    return context.getDao().countByQueryWithParams(sql, params.toArray());
	}
	
	
	@Override
	public final void markInvalid(String fetchUrl) {
		// The update runs in its own session and transaction. Only the first bot with the url is
		// changed. Errors are logged, rolled back if the transaction is active and not rethrown,
		// and the session is always closed. The cache and pool are not touched. Invalid bots are
		// skipped by queryBotsToAcquire.
		PersistenceDao dao = context.getDao();
		String sql="select from "+Crawler_CrawlBotTable.class.getName()+
				" where url==urlParam parameters String urlParam";
		SpiderSessionProvider spm = SpiderSessionProvider.getInstance();
		PersistenceSession pss = spm.getSession(dao.getPersistenceManagerFactory());
		PersistenceManager mgr = pss.getManager();
	    pss.begin();
	    try {
	    	Query query = mgr.newQuery(sql);
	    	@SuppressWarnings("unchecked")
	    	List<Crawler_CrawlBotTable> list = 
	    			(List<Crawler_CrawlBotTable>) query.execute(fetchUrl);
	    	if(list!=null&&!list.isEmpty()) {
	    		Crawler_CrawlBotTable robot = list.get(0);
	    		robot.setStatus("Invalid");
	    		robot.setUpdateDate(new Date());
	    		robot.setRemark("Over Quota");
	    		dao.doUpdate(mgr, robot);
	    	}
	    	pss.commit();
	    }
	    catch (Exception ex) {
	    	AppLogger.error(ex.getMessage());
	    	if(pss.isActive()) pss.rollback();
	    }
	    finally {
	    	pss.close();
	    }
	}
	
	
	@Override
	public void checkWorks(String fetchUrl) {
		try {
	      HttpRequest r = new HttpRequest(context.getHttpClient());
	      r.setCharset("UTF-8");
	      // fetchUrl is joined to "works" with no separator, so it must already end with "/".
	      r.setUrl(fetchUrl+"works");
	      r.setMaxRetries(15);
	      r.setConnectTimeout(15000);
	      r.setReadTimeout(40000);
	      r.setHost(context.getHost());
	      FetchCallback fetcher = context.getHttpClient().execute(r);
	      // A null response, a null body or a body without "It works!" fails the check. The catch
	      // below rewraps even that exception, so callers always see fetchUrl plus the original
	      // message.
	      if (fetcher == null || fetcher.getBody() == null ||
	          fetcher.getBody().indexOf("It works!") == -1) {
	        throw new SpiderNotWorkingException(Messages.getMessage(
	        		"app.work.exception"));
	      }
		}
		catch (Exception ex) {
			throw new SpiderNotWorkingException(fetchUrl+", log:"+ex.getMessage());
		}
	}
	
	
	@Override
	public Map<String,String> getBotInfo(String url, String rpcAuth) {
		// url is joined directly to the remote path, and rpcAuth travels as a request header on
		// the proxy.
		String serviceUrl = url+"_ah/remote/"+"API202";
	    RpcClientFactory factory = 
	    		new RpcClientFactory(context);
	    Map<String,String> headers = new HashMap<String,String>();
	    headers.put("rpcAuth", rpcAuth);
	    CrawlerAdminApi service = factory.
	    		createProxy(CrawlerAdminApi.class, serviceUrl,headers);
	    return service.getDeployInfo();
	}
	
	
	@Override
	public boolean updateCallbackUrl(String url) {
		// Every bot matching url, or every bot if url is empty, gets its remote callback set to
		// server url plus api path when the remote reports it is enabled. updateBot runs for each
		// bot either way. The result is the last updateBot value, or true when no bots match. A
		// malformed url stops the loop with InvalidUrlException.
		List<Crawler_CrawlBotTable> bots=this.listBotsByUrl(url);
		boolean updated=true;
		if(bots!=null&&!bots.isEmpty()) {
			for(Crawler_CrawlBotTable bot : bots) {
				try {
					Map<String,String> headers = new HashMap<String,String>();
					headers.put("rpcAuth", bot.getRpcAuth());
					String serviceUrl = bot.getUrl()+"_ah/remote/"+"API202";
					CrawlerAdminApi service = RemoteProxyFactory.createRemoteProxyWithHeaders(
							CrawlerAdminApi.class, serviceUrl, true, headers);
					if(service.isEnabled()) {
						String appUrl = context.getServerUrl();
						String callbackPath = context.getApiPath();
						service.setCallbackUrl(appUrl+callbackPath);
					}
				}
				catch (MalformedURLException ex) {
					throw new InvalidUrlException(ex);
				}
				updated=updateBot(bot);
			}
		}
		return updated;
	}
}
