package app.crawler;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The crawl side's handler of {@link ActionType#CRAWL_URL}: the spider step on one URL of a site. The request
 * becomes the {@link CrawlParams} of an API crawl with the site's crawl form ({@link SessionCookieCrawler#crawlData}:
 * fetch, extract, callback, next page of records); the records it extracted are stored
 * ({@link CrawlDataManager#saveItems}) and the new links of its SYS_VAR_NEXTLINKEXPRESS rule are added to the
 * site's URLs and crawled.
 */
public class UrlCrawlHandler extends AbstractTask {

    private final AppContext context;

    public UrlCrawlHandler(AppContext context) {
        this.context = context;
    }

    /** The request to crawl a stored URL of the site for the crawl log. */
    static CrawlRequest request(Crawler_SiteTable site, Crawler_CrawlUrlTable url, Long logId) {
        // The stored URL is both the crawl URL and the original URL. A null fetch count is sent as
        // 0.
        CrawlRequest request = new CrawlRequest(null, null, url.getId(), url.getUrl(), url.getUrl(), null, 0, false,
                logId, 0, 1, 0, 0, null, null, false, null, 0, false, 0, 0,
                url.getFetchTimes() == null ? 0 : url.getFetchTimes());
        request.setSiteId(site.getId());
        return request;
    }

    /**
     * Both flags must be set. Such a site's new URLs are not queued by this handler.
     */
    static boolean isRealtime(Crawler_SiteTable site) {
        return site.isAuto() && site.isRealtimeCrawl();
    }

    /** Crawls the page; then the page queued for the site's crawl log is handled. */
    @Override
    public void execute(CrawlerInfo info) {
        // The cast comes before the try. A message of another type throws and leaves the site's
        // running-task mark in place.
        CrawlRequest request = (CrawlRequest) info;
        try {
            crawl(request);
        } finally {
            context.getCrawlDataLogDao().removeRunningTask(request.getSiteId());
        }
    }

    private void crawl(CrawlRequest request) {
        Crawler_SiteTable site = context.getSiteDao().findById(request.getSiteId());
        String digest = request.getReadInfoDigest();
        // The digest comes from the request first, then from the site's cached digest, then from
        // the digest of the site's crawl form.
        if (digest == null) {
            digest = site.getCacheMd5Digest() != null ? site.getCacheMd5Digest()
                    : context.getCrawlDataCache().getCrawlDataForm(site, null).getDigest();
        }
        CrawlConfig form = context.getCrawlCache().getCrawlData(digest, request.getReadInfoUrl());
        Long logId = request.getCrawlDataLogId();
        CrawlParams param = new CrawlParams(null, logId, ActionType.CRAWL_URL.name(), null, false, null, null, null,
                null, request.getExceptionTimes(), null, 0, request.getCrawlUrl(), site.getId(), 0, null, null, false,
                null, null, 0, null, null);
        param.setAppKey(digest);
        param.setAppSecret(request.getReadInfoUrl());
        param.setLoadUrl(request.getCrawlUrl());
        param.setHost(request.getOriginalUrlId());
        param.setTitle(request.getOriginalUrl());
        param.setUrlId(logId);
        // A null start position is sent as 0.
        param.setCompareType(request.getStartPosition() == null ? 0 : request.getStartPosition());
        param.setGettedDataNum(request.getPathPosition());
        param.setCodeType(request.getCrawlCacheKey());
        // The log sequence of the request comes first. Without it the form's callback URL is used,
        // or null when there is no form.
        param.setIpType(request.getLogSeq() != null ? request.getLogSeq() : form == null ? null : form.getCallbackUrl());
        param.setErrorRetry(request.getSpiderDepth());
        param.setShare(request.isNextLink());
        param.setShareUrl(request.isShareUrl());
        param.setFollowAdd(request.isFirstReturn());
        param.setUrlfilterTypeId(request.getSpiderKey());
        param.setImgLoad(request.getDelay());
        param.setSourceType(request.getCountRows());
        param.setSourceId(request.getFetchTimes());
        // Handed over empty and read after crawlData, which fills it with the extracted records.
        List<List<RuleBean>> records = new ArrayList<List<RuleBean>>();
        param.setDataRules(records);
        param.setCookies(context.getCookieSource().queryCookies(site.getId(), 0));
        context.getCookieSource().crawlData(param);

        Crawler_CrawlUrlTable url = request.getOriginalUrlId() == null ? null
                : context.getSiteUrlStore().findById(request.getOriginalUrlId());
        // With no original URL, no log or no records, nothing is stored and no link is followed.
        if (url == null || logId == null || records.isEmpty()) {
            return;
        }
        List<List<RuleBean>> data = new ArrayList<List<RuleBean>>();
        // Links are followed while the records are read, so new URLs are queued before the records
        // are saved.
        for (List<RuleBean> record : records) {
            data.add(CrawlParser.parseRuleGroup(record));
            for (RuleBean item : record) {
                if (RuleExtractor.NEXT_LINK.equals(item.getName()) && item.getValue() != null) {
                    follow(site, item.getValue(), logId, url.getId());
                }
            }
        }
        // The record count is data.size(), one entry per extracted record.
        context.getCrawlDataApi().saveItems(site, url, url.getId(), url.getUrl(), request.getCrawlUrl(),
                JsonUtil.toJson(data), 0, 1, null, null, logId, false, data.size(), request.getFetchTimes());
    }

    /** Adds a link that the site does not have yet to its URLs and crawls it (a realtime site's URLs queue themselves). */
    private void follow(Crawler_SiteTable site, String link, Long logId, Long originId) {
        SiteUrlDao urls = context.getSiteUrlStore();
        // The checks run in order. A link the site already has is never added again. The realtime
        // check runs only after addUrl, so a realtime site stores the URL but does not queue it
        // here.
        if (urls.findByUrl(site.getId(), link) != null || !urls.addUrl(link, site.getId(), logId, originId, null)
                || isRealtime(site)) {
            return;
        }
        // Read again to get the id that addUrl gave the new URL.
        Crawler_CrawlUrlTable url = urls.findByUrl(site.getId(), link);
        context.getTaskQueue().enqueueCrawlData(site.getId(), url.getId(), link, link, false, false, null, 0,
                site.getQueueName(), logId, 0, 1, 0, site.getDelay(), 0, 0, 0);
    }

    @Override
    protected MessageQueue getMessageBus() {
        return context.getMessageQueue();
    }
}
