/*
 * Runs crawl requests through collaborators taken from the AppContext, and returns CrawlResult
 * objects carrying content, status and timings. crawl only persists a crawl record, while
 * saveCrawl marks the site as running and hands the parameters to the message queue. The
 * rule-based methods parse a JSON rule string into a CrawlConfig before fetching and parsing
 * pages, and ping probes a URL over HttpURLConnection. crawlPreview, crawlSimple and ping return
 * null on invalid input, whereas crawlWithRules returns an empty result.
 */
package app.crawler;

import com.evsaro.crawler.bean.RuleBean;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CrawlService implements CrawlApi {

	/**
	 * Supplies the collaborators used below, including the log service, crawl store, fetcher,
	 * crawl engine, proxy, counters and message queue.
	 */
	private AppContext context;
	
	public CrawlService(AppContext context) {
		this.context = context;
	}
	
	@Override
	public void log(String message) {
		context.getLogService().write(message);
	}

	@Override
	public void crawl(CrawlParams params) {
		final Long siteId = params.getSiteId();
		final String url = params.getUrl();
		final Long taskId = params.getTaskId();
		final String name = params.getName();
		final String rules = params.getRules();
		final String charset = params.getCharset();
		final Integer maxPages = params.getMaxPages();
		final Long recordId = params.getRecordId();
		final boolean follow = params.isFollow();
		final Long parentId = params.getParentId();
		final Integer depth = params.getDepth();
		final Integer limit = params.getLimit();
		final int timeout = params.getTimeout();
		final int retry = params.getRetry();
		final String extra = params.getExtra();
		final List<String> ruleList = params.getRuleList();
		final boolean async = params.isAsync();	//if async
		final String description = params.getDescription();
		// Without rules nothing is saved. The error goes both to the record's log and to the
		// application log.
		if (rules == null || "".equals(rules)) {
			final String info = context.getLogService().getMessage("crawlDataApi.crawl.url.error");
			context.getLogService().writeLog(recordId, LogTarget.LOGS.name(), info);
			AppLogger.error(Messages.get("crawlDataApi.crawl.url.error"));
			return;
		}
		// This method only stores the crawl record and does no fetching itself.
		context.getCrawlStore().saveCrawlRecord(recordId, taskId, name,
				rules, follow, params.getRuleKey(), charset, maxPages, null, parentId, depth,
				limit, timeout, url, siteId, retry, extra, ruleList, async, description,
				params.getUserId(), 0,params.getGroupId(),params.getOwner());
		AppLogger.info(Messages.get("crawlDataApi.crawl"));
	}

	@Override
	public void saveCrawl(CrawlParams params) {
		// The state is reset to 0, and the site is registered as running, before the parameters
		// are handed to the message queue.
		params.setState(0);
		context.getCrawlDataLogDao().addRunningTask(params.getSiteId());
		context.getMessageQueue().submit(params);
		AppLogger.info(Messages.get("crawlDataApi.crawl"));
	}
	
	@Override
	public CrawlResult crawlWithRules(Long recordId, String rules, String url, String charset) {
		final CrawlResult cr = new CrawlResult();
		// Each of the three validation failures below writes to both logs and returns an empty
		// CrawlResult rather than null.
		if (url == null || "".equals(url)) {
			AppLogger.error(Messages.get("crawlDataApi.crawl.url.error"));
			context.getLogService().record(recordId, LogTarget.LOGS.name(), url, CrawlStage.DATA_CRAWL,
					LogLevel.FAILURE, Messages.get("crawlDataApi.crawl.url.error"));
			return cr;
		}
		if (rules == null || "".equals(rules)) {
			AppLogger.error(Messages.get("crawlDataApi.crawl.form.error"));
			context.getLogService().record(recordId, LogTarget.LOGS.name(), url, CrawlStage.DATA_CRAWL,
					LogLevel.FAILURE, Messages.get("crawlDataApi.crawl.form.error"));
			return cr;
		}
		final CrawlConfig config = new JsonUtil<CrawlConfig>() {}.fromJson(rules);
		// A rule string that parses but has no rule groups is rejected here, before any network
		// access.
		if (config.getRuleGroups() == null || config.getRuleGroups().isEmpty()) {
			AppLogger.error(Messages.get("crawlDataApi.crawl.rules.error"));
			context.getLogService().record(recordId, LogTarget.LOGS.name(), url, CrawlStage.DATA_CRAWL,
					LogLevel.FAILURE, Messages.get("crawlDataApi.crawl.rules.error"));
			return cr;
		}
		// costTime holds the start timestamp until the finally block turns it into elapsed
		// milliseconds. For example, a start of 1000 and an end of 1250 give 250, which is set on
		// success and on failure.
		Long costTime = System.currentTimeMillis();
		try {
			context.getCrawlEngine().crawlByRules(config, url, charset, cr);
			context.getLogService().record(recordId, LogTarget.LOGS.name(), url, CrawlStage.DATA_CRAWL,
					LogLevel.SUCCESS, "finished.");
		} catch (Exception e) {
			ErrorLogger.logException(e);
			String msg = e.toString();
			// On failure the content holds the localized URL message and the exception text,
			// separated by CRLF.
			cr.setContent(Messages.get("crawl.url.exception", url) + "\r\n" + msg);
			context.getLogService().record(recordId, LogTarget.LOGS.name(), url, CrawlStage.DATA_CRAWL,
					LogLevel.FAILURE, msg);
		} finally {
			costTime = System.currentTimeMillis() - costTime;
		}
		cr.setCostTime(costTime);
		return cr;
	}
	
	@Override
	public CrawlResult ping(String url, CrawlSession cs) {
		AppLogger.info("ping url.");
		if (url == null || "".equals(url)) {
			AppLogger.error(Messages.get("crawlDataApi.crawl.url.error"));
			return null;
		}
		Long costTime = System.currentTimeMillis();
		String userAgent = null;
    	// Defaults used without a session are a 6000 ms connect and read timeout, GET, and no
    	// headers, user agent or body parameters.
    	int timeout = 6000;
    	String method = "GET";
    	Map<String, String> headers = null;
    	List<String> params = null;
    	if (cs != null) {
    		userAgent = cs.getUserAgent();
    		// The session timeout is given in seconds, so 10 becomes 10000 ms.
    		timeout =  cs.getTimeout() != null ? cs.getTimeout() * 1000 : timeout;
            method = cs.getMethod() != null ? cs.getMethod() : method;
            headers = cs.getHeaders();
            params = cs.getParams();
    	}
		int responseCode = 0;
        HttpURLConnection conn = null;
        final CrawlResult cr = new CrawlResult();
        try { 
            URL pingUrl = new URL(url);
            // Opens the connection through the context's proxy.
            conn = (HttpURLConnection) pingUrl.openConnection(context.getProxy());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            // Asks the server to close the connection after this single request.
            conn.setRequestProperty("Connection", "close");
            if (headers != null && !headers.isEmpty()) {
				for (String key : headers.keySet()) {
					final String value = headers.get(key);
					conn.setRequestProperty(key, value);
				}
			}
    		// The User-Agent is set after the custom headers, so it overrides any User-Agent entry
    		// from the session headers.
    		if (userAgent != null && !"".equals(userAgent)) {
    			conn.setRequestProperty("User-Agent", userAgent);
    		}
            // Session params are encoded and written as the request body.
            final String body = CookieListUtils.encode(params);
    		HttpHelper.writeBody(conn, body);

            // On success the status code is stored as text in content as well as in httpStatus.
            responseCode = conn.getResponseCode();
            cr.setContent(String.valueOf(responseCode));
        } catch (Exception e) {
        	ErrorLogger.logException(e);
        	cr.setContent("");
        	// The empty assignment is replaced at once, so content ends as the exception message,
        	// which may be null.
        	cr.setContent(e.getMessage());
        } finally {
        	if (conn != null) {
        		conn.disconnect();
        	}
        	costTime = System.currentTimeMillis() - costTime;
        }
        // responseCode stays 0 when the request fails before a response, so an httpStatus of 0
        // means no response was received.
        cr.setHttpStatus(responseCode);
        cr.setCostTime(costTime);
        return cr;
    }

	@Override
	public CrawlResult crawlPreview(String rules, String url) {
		// Invalid input here yields null, not an empty result.
		if (url == null || "".equals(url)) {
			AppLogger.error(Messages.get("crawlDataApi.crawl.url.error"));
			return null;
		}
		if (rules == null || "".equals(rules)) {
			AppLogger.error(Messages.get("crawlDataApi.crawl.form.error"));
			return null;
		}
		final CrawlConfig config = new JsonUtil<CrawlConfig>() {}.fromJson(rules);
		Long costTime = System.currentTimeMillis();
		
		final CrawlResult cr = new CrawlResult();
		
		// step 1 fetch
		cr.setStep(1);
		FetchCallback response = null;
		long stp = System.currentTimeMillis();
		// FileNotFoundException must be caught before its parent IOException, and it returns null.
		// Other I/O errors increment a FURLF counter and return the message with the elapsed time.
		try {
			response = context.getFetcher().fetchPage(config, url, false, null, null);
		} catch (FileNotFoundException e) {
			ErrorLogger.logError(Messages.get("crawl.url.exception", url), e);
			return null;
		} catch (IOException e) {
			context.getCounterStore().increment(1, StatisticType.FURLF.name());
			ErrorLogger.logWarn(Messages.get("crawl.url.exception", url), e);
			cr.setContent(e.getMessage());
			cr.setCostTime(System.currentTimeMillis() - costTime);
			return cr;
		}
		// fetchCost and parseCost are timed separately using stp, while costTime spans the whole
		// preview.
		cr.setFetchCost(System.currentTimeMillis() - stp);
		
		// parse
		try {
			final List<List<RuleBean>> links = new ArrayList<List<RuleBean>>();
			
			stp = System.currentTimeMillis();
			// Only the first rule group is previewed. An empty group list throws here and ends in
			// the catch below, with the exception message as content.
			CrawlParser.parseRules(config.getRuleGroups().get(0), links, config, response, url);
			cr.setParseCost(System.currentTimeMillis() - stp);
			final StringBuilder buf = new StringBuilder();
			if (links != null && !links.isEmpty()) {
				List<RuleBean> items = links.get(0);
				for (RuleBean ruleItem : items) {
					// Prints items with label type 2, except the three next-page system variables
					// and skipped items. An item named title with value Hi prints Data:[title>Hi].
					if ("2".equals(ruleItem.getLabelType())
							&& !("SYS_VAR_NEXTLINKEXPRESS".equals(ruleItem.getName())
							|| "SYS_VAR_NEXTPAGEMAXTIMES".equals(ruleItem.getName())
							|| "SYS_VAR_NEXTLINKMATCHRULES".equals(ruleItem.getName()))) {
						if (ruleItem.isSkipped()) {
							continue;
						}
						// The opening separator is added only before the first printed item. The
						// closing one below follows whenever links is non-empty, even if nothing
						// was printed.
						if ("".equals(buf.toString())) {
							buf.append("----------------------------------------------------------------------\r\n\r\n");
						}
						buf.append("Data:[" + ruleItem.getName() + ">" + ruleItem.getValue() + "]\r\n");
					}
				}
				buf.append("----------------------------------------------------------------------\r\n");
			}
			cr.setContent(buf.toString());
			cr.setRulesText(config.getRulesText());
			cr.setStatus(response.getStatus());
			cr.setFinalUrl(response.getFinalUrl());
		} catch (Exception e) {
			ErrorLogger.logException(e);
			cr.setContent(e.getMessage());
		} finally {
			costTime = System.currentTimeMillis() - costTime;
		}
		cr.setCostTime(costTime);
		return cr;
	}
	
	@Override
	public CrawlResult crawlSimple(String extra, String linkUrl) {
		if (linkUrl == null || "".equals(linkUrl)) {
			AppLogger.error(Messages.get("crawlDataApi.crawl.url.error"));
			return null;
		}
		if (extra == null || "".equals(extra)) {
			AppLogger.error(Messages.get("crawlDataApi.crawl.form.error"));
			return null;
		}
		final CrawlConfig config = new JsonUtil<CrawlConfig>() {}.fromJson(extra);
		Long costTime = System.currentTimeMillis();
		final CrawlResult cr = new CrawlResult();
		// Fetches without parsing and returns the raw body, status, final URL and response
		// headers. An I/O error leaves the exception message as content.
		try {
			final FetchCallback response = context.getFetcher().fetchPage(config, linkUrl, false, null, null);
			cr.setContent(response.getBody());
			cr.setStatus(response.getStatus());
			cr.setFinalUrl(response.getFinalUrl());
			cr.setHeaders(response.getHeaders());
		} catch (IOException e) {
			ErrorLogger.logError(Messages.get("crawl.url.exception", linkUrl), e);
			cr.setContent(e.getMessage());
		} finally {
			costTime = System.currentTimeMillis() - costTime;
		}
		cr.setCostTime(costTime);
		return cr;
	}

	@Override
	public String getMode() {
		return "Self";
	}

	@Override
	public String getProxy() {
		// getProxy and getUserAgent return null. ping instead uses the context's proxy and the
		// session's user agent.
		return null;
	}

	@Override
	public String getUserAgent() {
		return null;
	}
}
