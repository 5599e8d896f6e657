/*
 * Handles both ends of a crawl-data message. sendCrawlDataMessage, and the top-level wrapper
 * enqueueCrawlData, flatten crawl settings into a map of strings, count incoming statistics, mark
 * the site as running and submit a CrawlDataMessage. execute later parses that map back, validates
 * it, and enqueues a CrawlRequest on the named crawl queue. Keys and value formats must match on
 * both sides. Depth 0 marks a top-level crawl: it is checked against the site table and gets run
 * counters and a crawl-queue record. Deeper levels must carry readInfoUrl or readInfoDigest
 * instead.
 */
package app.crawler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.evsaro.crawler.bean.RuleBean;

public final class CrawlDataHandler extends AbstractTask {
	private AppContext services;

	public CrawlDataHandler(AppContext services) {
		this.services = services;
	}

	@Override
	public void execute(CrawlerInfo crawlInfo) {
		CrawlDataMessage message = (CrawlDataMessage) crawlInfo;
		String version = crawlInfo.getVersion();
		Map params = message.getParams();
		String siteIdStr = (String) params.get("siteId");
		String crawlUrl = (String) params.get("crawlUrl");
		String originalUrl = (String) params.get("originalUrl");
		String logSeq = (String) params.get("logSeq");
		String readInfoDigest = (String) params.get("readInfoDigest");
		String readInfoUrl = (String) params.get("readInfoUrl");
		String originalUrlIdStr = (String) params.get("originalUrlId");
		String isNextLinkStr = (String) params.get("isNextLink");
		String isShareUrlStr = (String) params.get("isShareUrl");
		String pageTimesStr = (String) params.get("pageTimes");
		String queueName = (String) params.get("queueName");
		String crawlCacheKey = (String) params.get("crawlCacheKey");
		String crawlDataLogIdStr = (String) params.get("crawlDataLogId");
		// Boolean.parseBoolean gives false for null, so a missing flag here or in isNextLink and
		// isShareUrl means false.
		boolean isFirstReturn = Boolean.parseBoolean((String) params.get("isFirstReturn"));
		List crawlLists = message.getCrawlLists();
		Long crawlDataLogId = null;
		if (StringUtils.isNotEmpty(crawlDataLogIdStr)) {
			crawlDataLogId = Long.parseLong(crawlDataLogIdStr);
		}
		String spiderKey = (String) params.get("spiderKey");
		String startPositionStr = (String) params.get("startPosition");
		Integer startPosition = null;
		if (StringUtils.isNotEmpty(startPositionStr)) {
			startPosition = Integer.valueOf(startPositionStr);
		}
		String pathPositionStr = (String) params.get("pathPosition");
		// pathPosition defaults to 1 when absent or empty, while startPosition stays null.
		Integer pathPosition = 1;
		if (StringUtils.isNotEmpty(pathPositionStr)) {
			pathPosition = Integer.valueOf(pathPositionStr);
		}
		// These four values are parsed with no empty check, so a missing key throws before
		// anything is logged or counted. sendCrawlDataMessage always writes them.
		int delay = Integer.parseInt((String) params.get("delay"));
		int exceptionTimes = Integer.parseInt((String) params.get("exceptionTimes"));
		int retryTimes = Integer.parseInt((String) params.get("retryTimes"));
		int spiderDepth = Integer.parseInt((String) params.get("spiderDepth"));
		// A missing originalUrlId becomes 0, which is then used as the key "0" for the crawl-queue
		// record.
		Long originalUrlId = Long.valueOf(0L);
		if (StringUtils.isNotEmpty(originalUrlIdStr)) {
			originalUrlId = Long.parseLong(originalUrlIdStr);
		}
		Long siteId = null;
		if (StringUtils.isNotEmpty(siteIdStr)) {
			siteId = Long.parseLong(siteIdStr);
		}
		boolean isNextLink = Boolean.parseBoolean(isNextLinkStr);
		boolean isShareUrl = Boolean.parseBoolean(isShareUrlStr);
		Integer pageTimes = 1;
		// Same test as isNotEmpty: a null or empty value keeps the default of 1.
		if (pageTimesStr != null && !"".equals(pageTimesStr)) {
			pageTimes = Integer.valueOf(pageTimesStr);
		}
		int countRows = 0;
		String countRowsStr = (String) params.get("countRows");
		if (StringUtils.isNotEmpty(countRowsStr)) {
			countRows = Integer.valueOf(countRowsStr).intValue();
		}
		int fetchTimes = 0;
		String fetchTimesStr = (String) params.get("fetchTimes");
		if (StringUtils.isNotEmpty(fetchTimesStr)) {
			fetchTimes = Integer.valueOf(fetchTimesStr).intValue();
		}
		LogUtil.info(new StringBuilder().append("Fetch :").append(crawlUrl).toString());
		this.services.getLogService().writeLog(siteId, LogType.LOGS.name(), crawlUrl, CrawlStage.DATA_CRAWL);
		// Top-level messages must name a site that exists. A failure is logged with the log
		// service's message text, then thrown with the bundle's text, before any statistics are
		// touched.
		if (spiderDepth == 0) {
			String errorMessage;
			if (siteId == null) {
				errorMessage = this.services.getLogService().getMessage("crawldata.site.invalid");
				this.services.getLogService().record(siteId, LogType.LOGS.name(), crawlUrl,
						CrawlStage.DATA_CRAWL, LogLevel.FAILURE, errorMessage);
				throw new EntityNotFoundException(MessageBundle.getMessage("crawldata.site.invalid"));
			}
			if (this.services.getSiteDao().findById(siteId) == null) {
				errorMessage = this.services.getLogService().getMessage("site.not.found.id",
						new Object[] { siteId });
				this.services.getLogService().record(siteId, LogType.LOGS.name(), crawlUrl,
						CrawlStage.DATA_CRAWL, LogLevel.FAILURE, errorMessage);
				throw new EntityNotFoundException(MessageBundle.getMessage("site.not.found.id", new Object[] { siteId }));
			}
		} else if ((readInfoUrl != null) || (readInfoDigest != null)) {
			// deeper crawl levels only need one of the read info values
		} else {
			String errorMessage = this.services.getLogService().getMessage("common.param.error",
					new Object[] { "readInfoUrl" });
			this.services.getLogService().record(siteId, LogType.LOGS.name(), crawlUrl, CrawlStage.DATA_CRAWL,
					LogLevel.FAILURE, errorMessage);
			throw new EntityNotFoundException(MessageBundle.getMessage("common.param.error", new Object[] { "readInfoUrl" }));
		}
		StatisticsApi statisticsApi = this.services.getStatisticsApi();
		try {
			// Only top-level crawls raise the RUN counter and push this positional record
			// (timestamp first, then url, log id and the rest) keyed by the original URL id.
			if (spiderDepth == 0) {
				statisticsApi.recordCount(1, LogTarget.RUN.name(), crawlDataLogId);

				Object[] content = new Object[11];
				content[0] = Long.valueOf(System.currentTimeMillis());
				content[1] = crawlUrl;
				content[2] = crawlDataLogId;
				content[3] = Boolean.valueOf(isNextLink);
				content[4] = queueName;
				content[5] = pageTimes;
				content[6] = logSeq;
				content[7] = Boolean.valueOf(isShareUrl);
				content[8] = Integer.valueOf(retryTimes);
				content[9] = Integer.valueOf(countRows);
				content[10] = Integer.valueOf(fetchTimes);

				this.services.getCrawlQueue().push(originalUrlId.toString(), content);
			}
			// The literal 0 passed after spiderKey is fixed for every request built here.
			CrawlRequest request = new CrawlRequest(readInfoUrl, readInfoDigest, originalUrlId, originalUrl, crawlUrl,
					logSeq, pageTimes, isNextLink, crawlDataLogId, startPosition, pathPosition,
					exceptionTimes, spiderDepth, crawlCacheKey, crawlLists, isFirstReturn, spiderKey, 0,
					isShareUrl, delay, countRows, fetchTimes);
			request.setSiteId(siteId);
			request.setVersion(version);
			this.services.getCrawlQueue().enqueue(request, queueName);
		} catch (Exception e) {
			ErrorLogger.logException(e);
			this.services.getCrawlDataLogDao().removeRunningTask(siteId);
			if (spiderDepth == 0) {
				statisticsApi.recordCount(1, LogTarget.ERRS.name(), crawlDataLogId);
			}
		} finally {
			// DOUT is counted for every message, matching the DIN counted on send. For top-level
			// crawls with a log id, RUN is decremented to balance the increment above, OUT is
			// counted and the cached log entry is dropped.
			statisticsApi.recordDailyCount(1, LogTarget.DOUT.name(), siteId);
			if ((spiderDepth == 0) && (crawlDataLogId != null)) {
				statisticsApi.recordCount(-1, LogTarget.RUN.name(), crawlDataLogId);
				statisticsApi.recordCount(1, LogTarget.OUT.name(), crawlDataLogId);
				this.services.getCacheManager().getLogs().remove(crawlDataLogId);
			}
		}
	}

	/**
	 * Starts a top-level crawl: depth 0, no read info, cache key or crawl lists, isFirstReturn
	 * true, and the spider key read from the "system.property.id" property.
	 */
	public void enqueueCrawlData(Long siteId, Long originalUrlId, String originalUrl, String crawlUrl,
			boolean isNextLink, boolean isShareUrl, String logSeq, Integer pageTimes, String queueName,
			Long crawlDataLogId, int startPosition, int pathPosition, int exceptionTimes, Integer delay, int retryTimes,
			int countRows, int fetchTimes) {
		sendCrawlDataMessage(siteId, originalUrlId, originalUrl, crawlUrl, isNextLink, isShareUrl, logSeq, pageTimes,
				queueName, crawlDataLogId, startPosition, pathPosition, exceptionTimes, null, null, 0, null, null, true,
				this.services.getSystemConfig().getProperty("system.property.id"), delay, retryTimes,
				countRows, fetchTimes);
	}

	public void sendCrawlDataMessage(Long siteId, Long originalUrlId, String originalUrl, String crawlUrl,
			boolean isNextLink, boolean isShareUrl, String logSeq, Integer pageTimes, String queueName,
			Long crawlDataLogId, int startPosition, int pathPosition, int exceptionTimes, String readInfoDigest,
			String readInfoUrl, int spiderDepth, String crawlCacheKey,
			List<List<RuleBean>> crawlLists, boolean isFirstReturn, String spiderKey, Integer delay,
			int retryTimes, int countRows, int fetchTimes) {
		// Null arguments are left out of the map, so execute reads them back as null.
		Map params = new HashMap();
		if (siteId != null) {
			params.put("siteId", String.valueOf(siteId));
		}
		if (crawlUrl != null) {
			params.put("crawlUrl", crawlUrl);
		}
		if (crawlCacheKey != null) {
			params.put("crawlCacheKey", crawlCacheKey);
		}
		if (originalUrl != null) {
			params.put("originalUrl", originalUrl);
		}
		if (logSeq != null) {
			params.put("logSeq", logSeq);
		}
		if (crawlDataLogId != null) {
			params.put("crawlDataLogId", String.valueOf(crawlDataLogId));
		}
		if (pageTimes != null) {
			params.put("pageTimes", String.valueOf(pageTimes));
		}
		if (readInfoDigest != null) {
			params.put("readInfoDigest", readInfoDigest);
		}
		if (readInfoUrl != null) {
			params.put("readInfoUrl", readInfoUrl);
		}
		if (spiderKey != null) {
			params.put("spiderKey", spiderKey);
		}
		// A null delay is written as "0", so execute's parseInt always gets a number.
		if (delay == null) {
			delay = Integer.valueOf(0);
		}
		params.put("retryTimes", String.valueOf(retryTimes));
		params.put("delay", String.valueOf(delay));
		// Primitive settings are always written, so execute's startPosition is never null for
		// messages built here.
		params.put("startPosition", String.valueOf(startPosition));
		params.put("pathPosition", String.valueOf(pathPosition));
		params.put("exceptionTimes", String.valueOf(exceptionTimes));
		params.put("spiderDepth", String.valueOf(spiderDepth));
		params.put("isFirstReturn", String.valueOf(isFirstReturn));
		params.put("countRows", String.valueOf(countRows));
		params.put("fetchTimes", String.valueOf(fetchTimes));
		// A null or empty queue name is replaced by the configured default before it is stored and
		// used as the message's queue.
		if ((queueName == null) || (queueName.isEmpty())) {
			queueName = this.services.getSystemConfig().getDefaultQueueName();
		}
		params.put("queueName", queueName);
		if (originalUrlId != null) {
			params.put("originalUrlId", String.valueOf(originalUrlId));
		}
		this.services.getStatisticsApi().recordDailyCount(1, LogTarget.DIN.name(), siteId);
		Long dataLogId = null;
		// IN is counted, and the message carries a data log id, only for top-level crawls with a
		// log id. This mirrors the OUT counted in execute.
		if ((crawlDataLogId != null) && (spiderDepth == 0)) {
			this.services.getStatisticsApi().recordCount(1, LogTarget.IN.name(), crawlDataLogId);
			dataLogId = crawlDataLogId;
		}
		params.put("isNextLink", String.valueOf(isNextLink));
		params.put("isShareUrl", String.valueOf(isShareUrl));
		CrawlDataMessage message = CrawlDataMessage.builder().setActionType(ActionType.CRAWL_DATA).setQueueName(queueName)
				.setParams(params).setCrawlLists(crawlLists).setDataLogId(dataLogId).build();

		// The site is marked running before submission; execute clears the mark only when
		// enqueueing fails.
		this.services.getCrawlDataLogDao().addRunningTask(siteId);
		this.services.getMessageQueue().submit(message);
	}
	@Override
	protected MessageQueue getMessageBus() {
		return this.services.getMessageQueue();
	}
}
