/*
 * Manages spider pools, remote crawler endpoints stored as bot rows through the DAO from
 * AppContext. Creating a pool asks the remote admin API, reached through a proxy at the pool URL
 * plus a fixed remote path with an rpcAuth header, whether it is enabled and registers this
 * server's callback URL there. Deleting tries to unregister that callback and then removes the
 * row. The list methods render rows as JSON with dates in the configured pattern.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlBotTable;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.caucho.hessian.HessianException;
import com.google.gson.GsonBuilder;

/**
 * Spider Pool API implement
 */
public final class SpiderPoolApiImpl implements SpiderPoolApi {

	private AppContext context;

	public SpiderPoolApiImpl(AppContext context) {
		this.context = context;
	}

	@Override
	public String listAllJson() {
		// A null DAO result is treated as no pools, so an empty list is serialized instead.
		List<Crawler_CrawlBotTable> list = context.getBotDao().listPoolBots();
		if (list == null) {
			list = new ArrayList<Crawler_CrawlBotTable>();
		}
		GsonBuilder builder = new GsonBuilder();
		// Dates use the configured pattern rather than Gson's default format.
		builder.registerTypeAdapter(Date.class, new DateTypeAdapter(context.getSystemConfig().getDatePattern()));
		builder.create();
		return JsonUtil.toJson(list, builder);
	}

	@Override
	public boolean deletePool(Long id) {
		// Remote unregistration is best effort: a Hessian error or a non-working spider is only
		// logged and the row is still removed, while a malformed URL throws
		// EntityNotFoundException before removal.
		CrawlBotDao dao = context.getBotDao();
		Crawler_CrawlBotTable pool = dao.getBot(id);
		try {
			dao.checkWorks(pool.getUrl());
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("rpcAuth", pool.getRpcAuth());
			// No separator is added, so the stored pool URL must end with a slash for the remote
			// path to form its own segment.
			String rpcUrl = pool.getUrl() + "_ah/remote/" + "API202";
			CrawlerAdminApi adminApi = RemoteProxyFactory.createRemoteProxyWithHeaders(CrawlerAdminApi.class, rpcUrl, true, headers);
			if (adminApi.isEnabled()) {
				String serverUrl = context.getServerUrl();
				String apiPath = context.getApiPath();
				// Removes the same callback URL that createPool registers, so the two
				// constructions must stay in step.
				adminApi.removeSpider(serverUrl + apiPath + "/");
			}
		} catch (HessianException ex) {
			AppLogger.logError(ex.getMessage());
		} catch (SpiderNotWorkingException ex) {
			AppLogger.logError(ex.getMessage());
		} catch (MalformedURLException e) {
			throw new EntityNotFoundException(e);
		}
		return dao.removeById(pool.getId());
	}

	@Override
	public Long createPool(PoolRequest form) {
		String callbackUrl = context.getServerUrl() + context.getApiPath() + "/";
		String apiKey = context.getSystemConfig().getApiKey();
		boolean registered = false;
		CrawlBotDao dao = context.getBotDao();
		// Starts at 1, the success value; if the remote API reports not enabled it stays 1, so the
		// pool is saved with registered false.
		Integer statusCode = 1;
		String message = "";
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("rpcAuth", form.getRpcAuth());
			String rpcUrl = form.getUrl() + "_ah/remote/" + "API202";
			CrawlerAdminApi adminApi = RemoteProxyFactory.createRemoteProxyWithHeaders(CrawlerAdminApi.class, rpcUrl, true, headers);
			registered = adminApi.isEnabled();
			if (registered) {
				// A stored pool with the same URL gives -3 and skips remote registration.
				int count = dao.countByUrl(form.getUrl()).intValue();
				if (count > 0) {
					statusCode = -3;
					message = "Spider pool already exist.";
				} else {
					Map<String, Object> status = adminApi.registerSpider(callbackUrl, apiKey);
					// The reply map must hold an Integer "code" and a String "msg"; any code other
					// than 1, like the -3 above, makes the call throw with msg as the message.
					statusCode = (Integer) status.get("code");
					message = (String) status.get("msg");
				}
			}
		} catch (MalformedURLException e) {
			throw new EntityNotFoundException(e);
		}
		if (statusCode != 1) {
			throw new EntityNotFoundException(message);
		} else {
			return dao.saveBot(form.getId(), form.getUrl(), form.getPoolSize(), form.getVersion(), form.getProject(), 
					form.getKey(), form.getRpcAuth(), registered);
		}
	}

	@Override
	public boolean updatePool(PoolRequest form) {
		// Builds a row from the form and merges it; unlike createPool, nothing is checked
		// remotely.
		Crawler_CrawlBotTable poolTable = new Crawler_CrawlBotTable(form.getId(), 
				form.getUrl(), form.getPoolSize(), form.getName(), form.getRpcAuth());
		poolTable.setVer(form.getVersion());
		poolTable.setProject(form.getProject());
		poolTable.setKey(form.getKey());
		return context.getBotDao().mergeBot(poolTable);
	}

	@Override
	public Integer countPools() {
		return context.getBotDao().countAll();
	}

	@Override
	public Integer countByUrl(String name) {
		return context.getBotDao().countByUrl(name);
	}

	@Override
	public String listPagedJson(String name, Integer pageIndex, Integer pageSize) {
		List<Crawler_CrawlBotTable> list = context.getBotDao().listBots(name, pageIndex, pageSize);
		// Unlike listAllJson, an empty or missing page returns null rather than JSON.
		if (list == null || list.isEmpty()) {
			return null;
		}
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class, new DateTypeAdapter(context.getSystemConfig().getDatePattern()));
		builder.create();
		return JsonUtil.toJson(list, builder);
	}

	@Override
	public boolean recountBots() {
		// record a statistic entry for the crawl bot table type
		context.getStatisticRecounter().recordStatistic(null, 
				Crawler_CrawlBotTable.class.getName(), StatisticType.CB.name(), null, 0);
		// The result is true whatever recordStatistic does.
		return true;
	}
}
