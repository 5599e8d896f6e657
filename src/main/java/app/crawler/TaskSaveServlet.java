/*
 * Handles a form post that creates or updates a crawl site definition. Request parameters are read
 * into a DbConnectionConfig for output settings and an ImportParams for crawl settings, with
 * defaults for missing values; if both siteId and rulesVerId are given and the site exists,
 * CrawlRulesApi updates it, otherwise it creates a new one. The resulting map is written back as
 * JSON.
 */
package app.crawler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TaskSaveServlet extends HttpServlet {
	/**
	 * Fetched once when the servlet instance is created and shared by all requests it serves.
	 */
	private AppContext appContext = ConfigFactory.getInstance()
			.getAppContext();

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		saveTask(request, response);
	}

	/**
	 * GET is not supported and only returns a plain message.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.getWriter().print("Service Not Found.");
	}

	private void saveTask(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		Long siteId = null;
		Long rulesId = null;

		String cronDate = request.getParameter("cronDate");
		String cronTime = request.getParameter("cronTime");
		String charset = request.getParameter("charset");
		String xhrHeaders = request.getParameter("headers");

		String cronId = request.getParameter("cronId");

		Long cron_id = null;
		// An empty or missing cronId leaves cron_id null; non-numeric text throws
		// NumberFormatException out of the request, as every Long or Integer parse here does.
		if (cronId != null && !"".equals(cronId)) {
			cron_id = Long.parseLong(cronId);
		}
		String isJs = request.getParameter("isJs");

		boolean loadJs = false;

		// Only the exact lowercase "true" enables JS loading; the other flags below compare
		// case-insensitively.
		if ("true".equals(isJs)) {
			loadJs = true;
		}

		String pluginId = request.getParameter("pluginId");
		Long plugin_id = null;
		if (pluginId != null && !"".equals(pluginId)) {
			plugin_id = Long.parseLong(pluginId);
		}

		String rulesJson = request.getParameter("rulesJson");
		String webhooks = request.getParameter("webhooks");
		
		String taskName = request.getParameter("taskName");
		String deployName = request.getParameter("deployName");
		String deployUrl = request.getParameter("deployUrl");
		String deployParams = request.getParameter("deployParams");
		
		String isUploadImage = request.getParameter("isUploadImage");
		String imageLabels = request.getParameter("imageLabels");
		String message = request.getParameter("message");
		String isRealtimeCrawl = request.getParameter("isRealtimeCrawl");

		Integer update_mode = null;
		// Checked for null only; an empty updateMode string reaches Integer.valueOf and throws
		// NumberFormatException.
		if (request.getParameter("updateMode") != null) {
			update_mode = Integer.valueOf(request.getParameter("updateMode"));
		}
		Integer delay = 1;
		if (request.getParameter("delay") != null) {
			delay = Integer.valueOf(request.getParameter("delay"));
		}

		String dbType = request.getParameter("dbType");
		String dbHost = request.getParameter("dbHost");
		String dbPort = request.getParameter("dbPort");
		String dbName = request.getParameter("dbName");
		String dbUser = request.getParameter("dbUser");
		String dbPassword = request.getParameter("dbPassword");
		String dbCharset = request.getParameter("dbCharset");
		String httpRequestName = request.getParameter("httpRequestName");
		String export2Rss = request.getParameter("export2RSS");

		// Database, deploy and publishing settings travel in dbConfig, passed unchanged to
		// whichever of createSite or updateSite runs.
		DbConnectionConfig dbConfig = new DbConnectionConfig();
		dbConfig.setDbCharset(dbCharset);
		dbConfig.setDbHost(dbHost);
		dbConfig.setDbName(dbName);
		dbConfig.setDbPassword(dbPassword);
		dbConfig.setDbPort(dbPort);
		dbConfig.setDbType(dbType);
		dbConfig.setDbUser(dbUser);
		dbConfig.setDeployName(deployName);
		dbConfig.setDeployUrl(deployUrl);
		dbConfig.setDeployParams(deployParams);
		dbConfig.setUploadImage(isUploadImage);
		dbConfig.setImageLabels(imageLabels);
		dbConfig.setExport2Rss(export2Rss);
		dbConfig.setMessage(message);
		dbConfig.setHttpRequestName(httpRequestName);
		
		String publishJson = request.getParameter("publishJson");
		// A non-empty publishJson is parsed as a list of string maps through an anonymous JsonUtil
		// subclass bound to that list type.
		if (publishJson != null && !"".equals(publishJson)) {
			List<Map<String, String>> publishList = new JsonUtil<List<Map<String, String>>>() {
			}.fromJson(publishJson);
			dbConfig.setPublishList(publishList);
		}

		Integer interval = null;
		Integer intervalMin = null;
		Integer intervalMax = null;

		// Defaults used when a parameter is absent: sidebar pinning on, maxSize 0, data not at the
		// end page, no skipped rows; delay above defaults to 1.
		Boolean pin2Sidebar = true;
		Integer maxSize = 0;
		Boolean newDataInEndPage = false;
		Integer skipRows = 0;
		
		boolean autoInterval = false;
		boolean addURL = false;

		if (request.getParameter("skipRows") != null) {
			skipRows = Integer.valueOf(request.getParameter("skipRows"));
		}
		if (request.getParameter("newDataInEndPage") != null) {
			newDataInEndPage = Boolean.valueOf("true".equalsIgnoreCase(request
					.getParameter("newDataInEndPage")));
		}
		if (request.getParameter("maxSize") != null) {
			maxSize = Integer.valueOf(request.getParameter("maxSize"));
		}
		if (request.getParameter("pin2Sidebar") != null) {
			pin2Sidebar = Boolean.valueOf("true".equalsIgnoreCase(request
					.getParameter("pin2Sidebar")));
		}
		if (request.getParameter("autoInterval") != null) {
			autoInterval = Boolean.valueOf("true".equalsIgnoreCase(request
					.getParameter("autoInterval")));
		}
		// Interval values are read only when autoInterval is true; otherwise all three stay null
		// even if sent.
		if (autoInterval == true) {
			if (request.getParameter("interval") != null) {
				interval = Integer.valueOf(request.getParameter("interval"));
			}
			if (request.getParameter("intervalMin") != null) {
				intervalMin = Integer.valueOf(request
						.getParameter("intervalMin"));
			}
			if (request.getParameter("intervalMax") != null) {
				intervalMax = Integer.valueOf(request
						.getParameter("intervalMax"));
			}
		}
		if (request.getParameter("addUrl") != null) {
			addURL = Boolean.valueOf("true".equalsIgnoreCase(request
					.getParameter("addUrl")));
		}
		String url = request.getParameter("url");

		boolean hasSite = false;
		Long site_id = null;
		Long ver_id = null;

		CrawlRulesApi rulesService = appContext
				.getCrawlRulesApi();

		// Both siteId and rulesVerId must be non-empty before either is parsed; hasSite is true
		// only when the site also exists in the DAO, so for example a siteId with no rulesVerId
		// leads to creation.
		if (request.getParameter("siteId") != null
				&& !"".equals(request.getParameter("siteId")))
			if (request.getParameter("rulesVerId") != null
					&& !"".equals(request.getParameter("rulesVerId"))) {
				site_id = Long.valueOf(request.getParameter("siteId"));
				ver_id = Long.valueOf(request.getParameter("rulesVerId"));
				hasSite = appContext.getSiteDao().exists(site_id);
			}

		ImportParams params = new ImportParams(url, site_id, ver_id,
				rulesJson, null, cronDate, cronTime, loadJs, plugin_id, charset,
				xhrHeaders, webhooks, pin2Sidebar, maxSize);
		
		params.setAutoInterval(autoInterval);
		params.setInterval(interval);
		params.setIntervalMax(intervalMax);
		params.setIntervalMin(intervalMin);
		params.setHttpRequestName(httpRequestName);
		params.setNewDataInEndPage(newDataInEndPage);
		params.setSkipRows(skipRows);
		params.setTaskName(taskName);
		params.setRealtimeCrawl(isRealtimeCrawl);
		params.setAddUrl(addURL);
		params.setUpdateMode(update_mode);
		params.setDelay(delay);
		
		Map data = null;
		if (hasSite) {
			// cronId is applied only when updating an existing site.
			params.setCronId(cron_id);
			data = rulesService.updateSite(params, dbConfig);
		} else {
			data = rulesService.createSite(params, dbConfig);
		}

		String aJson = JsonUtil.toJson(data);
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");	
		// If JsonUtil.toJson returns null, a fallback object with code 0 is written instead; the
		// body is sent as text/html in UTF-8.
		response.getWriter().print((aJson != null ? aJson : "{code:\"0\"}"));
		response.getWriter().close();

	}
}
