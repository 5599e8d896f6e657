package app.crawler;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.plugin.bo.HttpCookieBo;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * Collects session cookies for crawl forms and runs the data crawl of a single
 * request, including multi-page crawling.
 *
 * <p>Collaborators are resolved through {@link AppContext}.</p>
 */
public final class SessionCookieCrawler implements CookieSource {

	private AppContext context;

	/**
	 * Builds a crawler bound to the supplied context.
	 *
	 * @param context application wiring entry point
	 */
	public SessionCookieCrawler(AppContext context) {
		this.context = context;
	}

	@Override
	public final List<HttpCookieBo> fetchCookies(List<Map<String, String>> urlInfo) {
		Set<HttpCookie> cookies = new HashSet<HttpCookie>();
		if (urlInfo != null && !urlInfo.isEmpty()) {
			for (Map<String, String> urlLog : urlInfo) {
				String httpRequestIdStr = urlLog.get("httpRequestId");
				String okUrl = urlLog.get("url");
				String okParams = urlLog.get("params");
				Long reqId = null;
				// An empty id means no stored session. A non-numeric id makes Long.valueOf throw
				// NumberFormatException, which is not caught here.
				if (httpRequestIdStr != null && !"".equals(httpRequestIdStr)) {
					reqId = Long.valueOf(httpRequestIdStr);
				}
				try {
					fetchSessionCookies(okUrl, okParams, reqId, cookies);
				} catch (IOException e) {
					ErrorLogger.error("Open Session IOException.", e);
					// One failing request discards cookies gathered from earlier entries and
					// returns null, not a partial list.
					return null;
				}
			}
		}
		// Stays null rather than an empty list when nothing was harvested.
		List<HttpCookieBo> list = null;
		if (!cookies.isEmpty()) {
			List<HttpCookie> all = new ArrayList<HttpCookie>();
			all.addAll(cookies);
			list = StreamHelper.toCookieBoList(all);
		}
		return list;
	}

	@Override
	public final List<HttpCookieBo> queryCookies(Long formId, Integer recrawl) {
		List<HttpCookieBo> rs = null;
		if (formId != null && recrawl != null) {
			// Recrawl decision:
			//  recrawl == -1   re-fetch and store the fetched cookies in the cache
			//  recrawl == 1    re-fetch without touching the cache
			//  other values    reuse cached cookies; fall back to fetching if absent
			boolean needReCrawl = false;
			boolean flush = true;
			if (recrawl == -1) {
				needReCrawl = true;
				flush = true;
			} else if (recrawl == 1) {
				needReCrawl = true;
				flush = false;
			} else {
				if (context.getCacheManager().getCookieCache().containsKey(formId)) {
					rs = context.getCacheManager().getCookieCache().get(formId);
				} else {
					// A cache miss fetches with flush still true, so the result is cached for the
					// next call.
					needReCrawl = true;
				}
			}
			if (needReCrawl) {
				rs = loadCookiesFromDb(formId, flush);
			}
		}
		return rs;
	}

	/**
	 * Rebuilds the session cookie set for a form from persisted initialisation rules,
	 * optionally refreshing the cache entry.
	 *
	 * @param formId    form identifier whose initialisation pages are replayed
	 * @param isRefresh when {@code true} the freshly built cookies overwrite the cache
	 * @return built cookie list, or {@code null} when nothing could be fetched
	 */
	private List<HttpCookieBo> loadCookiesFromDb(Long formId, boolean isRefresh) {
		List<Crawler_DataRulesVerTable> tableList = context.getDataRulesVerDao().findBySiteId(formId);
		// Insertion order keeps cookies in the order they were harvested across pages.
		Set<HttpCookie> cookies = new LinkedHashSet<HttpCookie>();
		if (tableList != null && !tableList.isEmpty()) {
			Map<String, String> fetchData = new HashMap<String, String>();
			DataRulesRepository parser = context.getDataRulesRepository();
			// fetchData is shared across all rule versions, so values extracted from one page are
			// substituted into the URL and params of the next. The order returned by findBySiteId
			// therefore matters.
			for (Crawler_DataRulesVerTable table : tableList) {
				if (table.getUrl() == null || "".equals(table.getUrl())) {
					continue;
				}
				// data rules of this rule version
				List<RuleBean> initRules = parser.findRuleBeansByVersion(table.getSiteId(), table.getId());
				collectCookies(formId, table.getUrl(), table.getParams(), table.getHttpRequestId(), table.getUrlfetchPluginId(), cookies, initRules,
								fetchData);
			}
		}
		List<HttpCookieBo> list = null;
		if (!cookies.isEmpty()) {
			List<HttpCookie> _list = new ArrayList<HttpCookie>();
			_list.addAll(cookies);
			list = StreamHelper.toCookieBoList(_list);
			// The cache is only written when at least one cookie was harvested, so an empty fetch
			// leaves any earlier entry in place.
			if (isRefresh) {
				context.getCacheManager().getCookieCache().put(formId, list);
			}
		}
		return list;
	}

	/**
	 * Fetches one initialisation page, harvests its cookies and extracts any values
	 * the form's rules declare back into {@code fetchData}.
	 *
	 * @param formId           owning form identifier
	 * @param url              initialisation page URL (values from {@code fetchData} are applied)
	 * @param params           request parameters for the fetch
	 * @param httpRequestId    identifier of the stored request session
	 * @param urlfetchPluginId content-fetching plugin identifier
	 * @param cookies          accumulator that receives the harvested cookies
	 * @param rules            data rules used to pull values out of the fetched page
	 * @param fetchData        accumulator of rule-derived values keyed by field name
	 */
	private void collectCookies(Long formId, String url, String params, Long httpRequestId, Long urlfetchPluginId, Set<HttpCookie> cookies,
								List<RuleBean> rules, Map<String, String> fetchData) {
		// Replaces ${name} placeholders with values extracted from earlier pages; placeholders
		// with no entry stay literal. For example, "/list?t=${token}" with token=ab12 becomes
		// "/list?t=ab12".
		String taskUrl = StrSubstitutor.replace(url, fetchData);
		String postData = StrSubstitutor.replace(params, fetchData);
		// session
		CrawlSession _session = context.getHttpRequestStore().loadRequest(httpRequestId);
		// url fetch plugin
		FetchRequest fetchPlugin = context.getPluginDao().findPlugin(urlfetchPluginId);
		// httpRequest Config
		CrawlConfig _config = new CrawlConfig();
		_config.setUrlFetchPlugin(fetchPlugin);
		_config.setSiteId(formId);

		if (_session == null) {
			_session = new CrawlSession();
			_session.setUserAgent(context.getSystemConfig().getHttpRequestUserAgent());
			_session.setCharset(context.getSystemConfig().getHttpRequestCharset());
		}
		_config.setSession(_session);
		_session.setPostData(postData);
		// httpRequest Session
		if (cookies != null && !cookies.isEmpty()) {
			List<HttpCookieBo> sessionCookies = StreamHelper.fromCookieSet(cookies);
			// Merge with the session's existing cookies so neither set is lost
			if (_session.getCookies() != null) {
				for (HttpCookieBo existing : _session.getCookies()) {
					if (!sessionCookies.contains(existing)) {
						sessionCookies.add(existing);
					}
				}
			}
			_session.setCookies(sessionCookies);
		}

		FetchCallback httpCallback = null;
		try {
			httpCallback = context.getFetcher().fetchPage(_config, taskUrl, true,
							null, null);
			// the fetch result carries the final URL
			taskUrl = httpCallback.getFinalUrl();
		} catch (Exception e) {
			// stats
			context.getCounterStore().increment(1, StatisticType.FURLF.name());
			context.getLogService().record(formId, LogType.LOGS.name(), taskUrl, CrawlStage.DATA_CRAWL, LogLevel.FAILURE, e.getMessage());
			String errorMsg = Messages.get("crawl.url.exception", taskUrl);
			AppLogger.error(errorMsg + "\r\n" + e.toString());
			// A failed fetch skips this page's cookies and extractions; the loop in
			// loadCookiesFromDb carries on with the next rule version.
			return;
		}
		List<HttpCookie> cks = httpCallback.getCookies();
		if (cks != null && !cks.isEmpty()) {
			for (HttpCookie cookie : cks) {
				// HttpCookie equality ignores the value here too, so a cookie already held under
				// the same name, domain and path keeps its earlier value.
				if (!cookies.contains(cookie)) {
					cookies.add(cookie);
				}
			}
		}
		List<List<RuleBean>> result = new ArrayList<List<RuleBean>>();
		if (rules != null && !rules.isEmpty()) {
			// paging
			int pageStart = 0;
			// Extraction covers only the first page (0 to 1) of the initialisation page.
			int pageEnd = 1;
			RuleExtractor.extract(rules, result, _config, httpCallback, pageStart, pageEnd, taskUrl, 0, true);
			if (result != null && !result.isEmpty()) {
				if (result != null && !result.isEmpty()) {
					// Put the extracted row's key/value pairs into fetchData
					for (List<RuleBean> list : result) {
						for (RuleBean row : list) {
							// A later row with the same name overwrites the earlier value.
							fetchData.put(row.getName(), row.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Replays a stored session request and collects the cookies it returns.
	 *
	 * @param loginUrl  URL to replay
	 * @param postData  request parameters for the replay
	 * @param requestId identifier of the stored request session
	 * @param cookies   accumulator that receives the newly harvested cookies
	 * @throws IOException when the http exchange fails
	 */
	private void fetchSessionCookies(String loginUrl, String postData, Long requestId, Set<HttpCookie> cookies) throws IOException {
		String url = loginUrl;
		CrawlSession _session = context.getHttpRequestStore().loadRequest(requestId);
		if (_session == null) {
			_session = new CrawlSession();
			_session.setUserAgent(context.getSystemConfig().getHttpRequestUserAgent());
		}
		String refer = _session.getReferer();
		String userAgent = _session.getUserAgent();
		Map<String, String> headers = new HashMap<String, String>();
		if (userAgent != null && !"".equals(userAgent)) {
			headers.put("User-Agent", userAgent);
		}
		if (_session.getHeaders() != null) {
			// Stored headers are added after the default, so a stored User-Agent header overrides
			// the session's userAgent field.
			headers.putAll(_session.getHeaders());
		}

		HttpRequest params = new HttpRequest(context.getHttpClient());
		params.setReferer(refer);
		params.setUrl(url);
		params.setHeaders(headers);
		params.setProxy(context.getProxy());
		params.setConnectTimeout(context.getConnectTimeout());
		params.setReadTimeout(context.getReadTimeout());
		params.setBody(postData);

		FetchCallback httpCallback = null;
		HttpClient downloader = context.getHttpClient();
		// Anything other than a case-insensitive "POST", including null, is sent as GET.
		if("POST".equalsIgnoreCase(_session.getMethod())){
			httpCallback = downloader.post(params);
		}else{
			httpCallback = downloader.get(params);
		}
		List<HttpCookie> cks = httpCallback.getCookies();
		if (cks != null && !cks.isEmpty()) {
			for (HttpCookie cookie : cks) {
				// java.net.HttpCookie equality compares name, domain and path but not value. A
				// later cookie that only changes the value is therefore dropped, and the first
				// value seen wins.
				if (!cookies.contains(cookie)) {
					cookies.add(cookie);
				}
			}
		}
	}

	@Override
	public final void crawlData(CrawlParams param) {
		Long formId = param.getSiteId();
		// Rejected only when all three are missing; any one of appKey, compareType or a non-empty
		// loadUrl lets the crawl proceed.
		if (param.getAppKey() == null && param.getCompareType() == null
		    && (param.getLoadUrl() == null || "".equals(param.getLoadUrl()))) {
			String errorMsg = Messages.get("common.param.error2");
			context.getLogService().record(formId, LogType.LOGS.name(), param.getLoadUrl(), CrawlStage.DATA_CRAWL, LogLevel.FAILURE, errorMsg);
			AppLogger.warn(errorMsg);
			return;
		}
		AppLogger.info(Messages.get("crawlData.url", param.getLoadUrl()));
		CrawlCache _cache = context.getCrawlCache();
		CrawlConfig _config = _cache.getCrawlData(param.getAppKey(), param.getAppSecret());
		if (_config == null || _config.getRuleGroups() == null || _config.getRuleGroups().isEmpty()) {
			String errMsg = context.getLogService().getMessage("crawlDataApi.crawl.rules.error");
			context.getLogService().record(formId, LogType.LOGS.name(), param.getLoadUrl(), CrawlStage.DATA_CRAWL, LogLevel.FAILURE, errMsg);
			return;
		}
		if(param.isShare() && _config.getParentKey() != null){
			CrawlConfig parentConfig = _cache.getCrawlData(_config.getParentKey(), param.getAppSecret());
			if (parentConfig == null) {
				String errMsg = context.getLogService().getMessage("crawlDataApi.crawl.rules.error");
				context.getLogService().record(formId, LogType.LOGS.name(), param.getLoadUrl(), CrawlStage.DATA_CRAWL, LogLevel.FAILURE, errMsg);
				return;
			}
			// The parent's rules are used, but callbacks still go to this config's URL and extra
			// data.
			parentConfig.setCallbackUrl(_config.getCallbackUrl());
			parentConfig.setCallbackExtra(_config.getCallbackExtra());
			_config = parentConfig;
		}
		if (param.getCookies() != null) {
			if (_config.getSession() == null) {
				_config.setSession(new CrawlSession());
			}
			// Request cookies replace the session's cookies rather than merging with them.
			_config.getSession().setCookies(param.getCookies());
		}
		// Configure cookies freshness
		_config.setCookieFreshness(param.getCookieFreshness());

		// Assemble the callback parameters
		CrawlCallbackParams callbackParams = new CrawlCallbackParams();
		// Callback URLs
		callbackParams.setCallbackUrl(_config.getCallbackUrl());
		callbackParams.setCallbackExtra(_config.getCallbackExtra());
		callbackParams.putParam("isShareUrl", String.valueOf(param.isShareUrl()));
		AppLogger.info(Messages.get("crawlData.callback.url", callbackParams.buildUrl()));
		// Crawl
		catchCrawlData(param, callbackParams, _config);
	}

	private void catchCrawlData(CrawlParams param, CrawlCallbackParams callbackParams, CrawlConfig config) {
		List<List<RuleBean>> dataRules = param.getDataRules();
		String appKey = param.getAppKey();
		String appSecret = param.getAppSecret();
		Long host = param.getHost();
		String title = param.getTitle();
		String loadUrl = param.getLoadUrl();
		Integer compareType = param.getCompareType();
		Integer gettedDataNum = param.getGettedDataNum();
		Long formId = param.getSiteId();
		String codeType = param.getCodeType();
		String ipType = param.getIpType();
		boolean isShare = param.isShare();
		Long urlId = param.getUrlId();
		boolean followAdd = param.isFollowAdd();
		int isRefresh = param.getIsRefresh();
		Integer depth = param.getDepth();
		int errorRetry = param.getErrorRetry();
		String urlfilterTypeId = param.getUrlfilterTypeId();

		if (title == null) {
			title = param.getLoadUrl();
		}

		Long startTime = System.currentTimeMillis();
		FetchCallback callback = null;
		try {
			context.getLogService().record(formId, LogType.LOGS.name(), param.getLoadUrl(), CrawlStage.DATA_CRAWL, LogLevel.INFO, "Downloading");
			callback = context.getFetcher().fetchPage(config, loadUrl, true, codeType, ipType);
			// From here loadUrl is the final URL reported by the fetch. It is used for logs,
			// callbacks and the MD5 cache key.
			loadUrl = callback.getFinalUrl();
		} catch (Exception e) {
			context.getLogService().record(formId, LogType.LOGS.name(), loadUrl, CrawlStage.DATA_CRAWL, LogLevel.FAILURE, e.getMessage());
			// Report the failure when retries are configured, otherwise rethrow
			if (errorRetry > 0) {
				// stats
				context.getCounterStore().increment(1, StatisticType.FURLF.name());
				String errorMsg = Messages.get("crawl.url.exception", loadUrl);
				AppLogger.error(errorMsg + "\r\n" + e.toString());
				callbackParams.putParam("log", errorMsg);
				CrawlCallbackHandler.handleCrawlData(context, config.getRulesVersionId(), callback, callbackParams, param, host, title, loadUrl,
						null, CrawlStatusCode.FETCH_FAILED.toString(), null, ipType, null, config.isPaging(), urlId, followAdd,
						depth, errorRetry, -1);
				return;
			} else {
				throw new CrawlException(e);
			}
		}

		if (callback.getBody() == null) {
			String errorMsg = Messages.get("crawl.html.noContent");
			context.getLogService().record(formId, LogType.LOGS.name(), loadUrl, CrawlStage.DATA_CRAWL, LogLevel.FAILURE, errorMsg);
			AppLogger.warn(errorMsg);
			callbackParams.putParam("log", errorMsg);
			callbackParams.putParam("logEnd", "end");
			CrawlCallbackHandler.handleCrawlData(context, config.getRulesVersionId(), callback, callbackParams, param, host, title, loadUrl,
					null, CrawlStatusCode.NO_CONTENT.toString(), null, ipType, config.getPageRule(), config.isPaging(), urlId,
					followAdd, depth, errorRetry, -1);
			return;
		}

		if (dataRules == null) {
			dataRules = new ArrayList<List<RuleBean>>();
		}

		// Multi-page mode allows at most 10 minus isRefresh follow-on pages in this call; for
		// example, isRefresh 3 allows up to 7. Everything collected is then reported in one
		// callback.
		if (config.isMultiPage()) {
			// page crawl
			crawlPages(param, isRefresh, 10, startTime, callback, dataRules, callbackParams, config, appKey, appSecret,
					host, title, loadUrl, ipType, isShare, param.isShareUrl(), urlId, depth,
					errorRetry, urlfilterTypeId, param.getImgLoad(), gettedDataNum);
			return;
		}
		context.getLogService().record(formId, LogType.LOGS.name(), param.getLoadUrl(), CrawlStage.DATA_CRAWL, LogLevel.INFO, "Parsing");
		ParseResult parseResult = parseHtml(config, dataRules, callback, compareType, gettedDataNum, loadUrl, config.getDepth(), true);
		int curPage = parseResult.getCurrentPage();
		context.getLogService().record(formId, LogType.LOGS.name(), param.getLoadUrl(), CrawlStage.DATA_CRAWL, LogLevel.INFO, "Parsed");
		// No data extracted
		if (dataRules.isEmpty()) {
			callbackParams.putParam("log", Messages.get("crawl.html.not.fetch.data"));
			callbackParams.putParam("logEnd", "end");
			CrawlCallbackHandler.handleCrawlData(context, config.getRulesVersionId(), callback, callbackParams, param, host, title, loadUrl,
					null, CrawlStatusCode.NO_DATA.toString(), config.getNextPageUrl(), ipType, config.getPageRule(), config.isPaging(),
					urlId, followAdd, depth, errorRetry, -1);
			return;
		}

		// Normal return
		Integer status = CrawlStatusCode.SUCCESS;
		// Page index reported to the callback when paging
		int printCount = -1;
		// A printCount of -1 tells the callback that no page index applies.
		if (config.isPaging() && curPage >= 0) {
			printCount = curPage;
		}
		String s = CrawlCallbackHandler.handleCrawlData(context, config.getRulesVersionId(), callback, callbackParams, param, host, title,
				loadUrl, dataRules, status.toString(), config.getNextPageUrl(), ipType, config.getPageRule(), config.isPaging(), urlId,
				followAdd, depth, errorRetry, printCount);
		callbackParams.putParam("log", Messages.get("crawl.html.finished"));
		// When paging, queue the next page unless repeated data is not allowed
		if (config.isPaging() && curPage >= 0) {
			Integer currentPage = curPage;
			Integer taskPage = parseResult.getTotalPage();
			// When handleCrawlData returns "NotAllowRepeatData", the next page is not queued.
			if(!"NotAllowRepeatData".equals(s)){
				AppLogger.warn(Messages.get("crawl.html.fetch.curPage.goon"));
				if(codeType == null || codeType.isEmpty()){
					// Without a codeType, the MD5 of the final URL becomes the key under which
					// this fetch result is cached. That key travels with the queued message.
					codeType = CrawlIdUtils.computeMd5(loadUrl);
					context.getCacheManager().getCallbackCache().put(codeType, callback);
				}
				context.getTaskQueue().sendCrawlDataMessage(param.getSiteId(), host, title, loadUrl, isShare, param.isShareUrl(), ipType, config.getPageRule(),
						null, urlId, currentPage ,taskPage, depth , appKey , appSecret, errorRetry, codeType, null, followAdd,urlfilterTypeId, param.getImgLoad(), 0, param.getSourceType(), param.getSourceId());
			}
		} else {
			callbackParams.putParam("logEnd", "end");
		}
		Long costTime = System.currentTimeMillis() - startTime;
		// Log the wall-clock time spent crawling the page
		AppLogger.warn(Messages.get("crawl.html.cost.time", costTime));
	}

	private void crawlPages(CrawlParams param, int isRefresh, int page, Long startTime, FetchCallback callback,
			List<List<RuleBean>> dataRules, CrawlCallbackParams callbackParams, CrawlConfig config,
			String appKey, String appSecret, Long host, String title, String loadUrl,
			String ipType, boolean isShare, boolean isShareUrl, Long urlId, int depth,
			int errorRetry, String urlfilterTypeId, int imgLoad, int gettedDataNum) {
		Integer status = CrawlStatusCode.SUCCESS;
		// The first page uses gettedDataNum as the upper page bound; later pages use 1.
		parseHtml(config, dataRules, callback, 0, gettedDataNum, loadUrl, 0, false);
		// Fetch and parse the following pages while there is a next page and the limit is not reached
		for (int i = isRefresh; config.hasNextPage() && i < page; i++) {
			// On pause, the next page URL and the rows collected so far are queued, and no
			// callback is sent for this partial run.
			if (context.isPaused()) {
				// Queue the remaining work and stop crawling here
				context.getTaskQueue().sendCrawlDataMessage(param.getSiteId(), host, title, config.getNextPageUrl(), isShare, isShareUrl,
						ipType, config.getPageRule(), null, urlId, 0, 1,
						depth, appKey, appSecret, errorRetry, null, dataRules, true, urlfilterTypeId, imgLoad, 0, param.getSourceType(), param.getSourceId());
				return;
			}
			try {
				callback = context.getFetcher().fetchPage(config, config.getNextPageUrl(), true, null, ipType);
			} catch (Exception e) {
				// stats
				context.getCounterStore().increment(1, StatisticType.FURLF.name());
				String errorMsg = Messages.get("crawl.url.exception", loadUrl);
				AppLogger.error(errorMsg + "\r\n" + e.toString());
				callbackParams.putParam("log", errorMsg);
				CrawlCallbackHandler.handleCrawlData(context, config.getRulesVersionId(), callback, callbackParams, param, host, title, loadUrl,
						null, CrawlStatusCode.FETCH_FAILED.toString(), null, ipType, null, config.isPaging(), urlId, true, depth,
						errorRetry, -1);
				return;
			}
			// parseHtml appends to dataRules, so rows accumulate across pages.
			parseHtml(config, dataRules, callback, 0, 1, config.getNextPageUrl(), 0, false);
		}

		if (dataRules.isEmpty()) {
			callbackParams.putParam("log", Messages.get("crawl.html.not.fetch.data"));
			callbackParams.putParam("logEnd", "end");
			CrawlCallbackHandler.handleCrawlData(context, config.getRulesVersionId(), callback, callbackParams, param, host, title, loadUrl,
					null, CrawlStatusCode.NO_DATA.toString(), config.getNextPageUrl(), ipType, config.getPageRule(), config.isPaging(),
					urlId, true, depth, errorRetry, -1);
			return;
		}
		// The status travels as a parameter; handleCrawlData receives a null status below.
		callbackParams.putParam("status", status.toString());
		callbackParams.putParam("logEnd", "end");
		List<List<RuleBean>> list = RuleExtractor.flatten(dataRules);
		String s = CrawlCallbackHandler.handleCrawlData(context, config.getRulesVersionId(), callback, callbackParams, param, host,
				title, loadUrl, list, null, null, ipType,
				config.getPageRule(), config.isPaging(), urlId, true, depth, errorRetry, -1);

		AppLogger.info(s);

		Long costTime = System.currentTimeMillis() - startTime;

		AppLogger.info(Messages.get("crawl.html.cost.time", costTime));

	}

	/**
	 * Extracts rows from a fetched page. With several rule groups, the rows of the
	 * first group that yields any are used.
	 *
	 * @param config         crawl configuration holding the rule groups
	 * @param resultRowList  receives the extracted rows
	 * @param callback       the plugin fetching result
	 * @param from           from page
	 * @param to             to page
	 * @param url            URL of the fetched page
	 * @param depth          start index passed to the extractor
	 * @param collectAllRows extraction flag passed to the extractor
	 * @return the extractor's parse result
	 */
	private ParseResult parseHtml(CrawlConfig config, List<List<RuleBean>> resultRowList,
			FetchCallback callback, Integer from, Integer to, String url, int depth, boolean collectAllRows) {
		List<List<RuleBean>> completeRows = config.getRuleGroups();
		ParseResult result = null;
		// Groups are tried in order and the first that produces rows wins. The loop breaks on that
		// hit, so earlier groups added nothing to the shared list.
		if (completeRows.size() > 1) {
			List<List<RuleBean>> multiRuleMergeList = new ArrayList<List<RuleBean>>();
			for (List<RuleBean> ol : completeRows) {
				result = RuleExtractor.extract(ol, multiRuleMergeList, config, callback, from, to, url, depth,
						collectAllRows);
				if (multiRuleMergeList != null && !multiRuleMergeList.isEmpty()) {
					resultRowList.addAll(multiRuleMergeList);
					break;
				}
			}
		} else {
			// A single group is read with get(0), so an empty group list throws here. crawlData
			// rejects that case before reaching this point.
			result = RuleExtractor.extract(completeRows.get(0), resultRowList, config, callback, from, to, url, depth,
					collectAllRows);
		}
		// When no group yields rows, the parse result of the last group tried is returned.
		return result;
	}

}
