/*
 * Exposes spider pool management as an RPC service, mostly by delegating to the context's pool
 * API. Creating or updating a pool entry normalizes the URL, checks the remote bot, and copies its
 * version, project and key into a PoolRequest before storing it. Sharing publishes or withdraws
 * this application's own base URL together with its RPC auth key.
 */
package app.crawler;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

public class SpiderService extends BaseRpcService implements Serializable {

	private static final long serialVersionUID = -4318678999423355597L;
	
	private AppContext context;
	
	public SpiderService(AppContext context) {
		this.context = context;
	}

	public Integer count(Long tenantId, String url) {
		return context.getPoolApi().countByUrl(url);
	}
	
	public Integer count(Long tenantId) {
		return context.getPoolApi().countPools();
	}

	public String query(Long tenantId, String url, Integer offset, Integer count) {
		return context.getPoolApi().listPagedJson(url, offset, count);
	}
	
	public Boolean statistic(Long tenantId) {
		return context.getPoolApi().recountBots();
	}

	public String query(Long tenantId) {
		return context.getPoolApi().listAllJson();
	}
	
	public Boolean remove(Long tenantId, Long id) {
		return context.getPoolApi().deletePool(id);
	}
	
	// Asks the remote crawler for its status over RPC
	public String getSpiderStatusBo(String url, String rpcKey) {
		// The url must end with a slash, as create and update ensure, for the remote path to join
		// correctly; the key travels as the proxy's rpcAuth parameter.
		String targetURL = url + "_ah/remote/" + "API202";
		RpcClientFactory clientFactory = new RpcClientFactory(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("rpcAuth", rpcKey);
		String result = null;
		try {
			CrawlerAdminApi crawlerAdminApi = clientFactory.createProxy(CrawlerAdminApi.class,targetURL, params);
			result = crawlerAdminApi.getCrawlStatsJson();
		} catch (UndeclaredThrowableException e) {
			return "exception";
		} catch (Exception e) {
			ErrorLogger.logError("APP:" + url, e);
		}
		return result;
	}
	
	public Long create(Long tenantId, String url, String name, Integer interval, String rpcKey) {
		if (url != null && UrlUtil.isValidUrl(url)) {
			// A missing trailing slash is appended, so the stored URL has the form that remote
			// paths are built on.
			if (!url.endsWith("/"))
				url += "/";
			SpiderPoolApi api = context.getPoolApi();
			Integer count = api.countPools();
			Integer maxNum = context.getSystemConfig().getConfigInt("spider.maxNum");
			// With spider.maxNum at 10 and 10 pools already present, creation is refused with a
			// message carrying the current count.
			if(count >= maxNum) {
				throw new PermissionException(Messages.getMessage("permissions.spider.max.num", count));
			} else {
				CrawlBotDao crawlBotDao = context.getBotDao();
				crawlBotDao.checkWorks(url);
				Map<String, String> infos = crawlBotDao.getBotInfo(url, rpcKey);
				// A null id marks a new pool; update passes the existing id instead.
				PoolRequest node = new PoolRequest(null, url, name, interval, rpcKey);
				node.setVersion(infos.get("version"));
				node.setProject(infos.get("project"));
				node.setKey(infos.get("key"));
				return api.createPool(node);
			}
		} else {
			// A null or malformed URL is reported as an entity-not-found error.
			throw new EntityNotFoundException(Messages.getMessage("invalid.url"));
		}
	}
	
	public Boolean update(Long tenantId, Long id, String url, String name, Integer interval, String rpcKey) {
		if (url != null && UrlUtil.isValidUrl(url)) {
			if (!url.endsWith("/"))
				url += "/";
			CrawlBotDao crawlBotDao = context.getBotDao();
			crawlBotDao.checkWorks(url);
			Map<String, String> infos = crawlBotDao.getBotInfo(url, rpcKey);
			PoolRequest node = new PoolRequest(id, url, name, interval, rpcKey);
			node.setVersion(infos.get("version"));
			node.setProject(infos.get("project"));
			node.setKey(infos.get("key"));
			return context.getPoolApi().updatePool(node);
		} else {
			throw new EntityNotFoundException(Messages.getMessage("invalid.url"));
		}
	}
	
	public Boolean shareSpider(Long tenantId) {
		// The shared URL is this app's host plus its context path and a trailing slash.
		String url = context.getHost() + context.getSystemConfig().getContextPath() + "/";
		String rpcKey = context.getRpcAuth();
		return context.getShareApi().share(url, rpcKey);
	}

	public Boolean removeShareSpider(Long tenantId) {
		String url = context.getHost() + context.getSystemConfig().getContextPath() + "/";
		String rpcKey = context.getRpcAuth();
		return context.getShareApi().unshare(url, rpcKey);
	}

	public Map<String, String> readInfo(Long tenantId) {
		return context.getShareApi().getShareInfo();
	}

	@Override
	protected AppContext getAppContext() {
		return context;
	}

}
