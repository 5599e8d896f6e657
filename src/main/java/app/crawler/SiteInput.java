package app.crawler;

/**
 * The fields of a site as {@link SiteTaskFacade} receives them, in the order of the {@code Crawler_SiteTable}
 * constructor (without its digest), which {@link SiteManagerImpl} passes them to.
 */
public class SiteInput {

    private final Long siteId;
    private final String siteName;
    private final String siteUrl;
    private final String desc;
    private final Integer maxSize;
    private final String isAuto;
    private final String isRepeat;
    private final String isLoop;
    private final String isMerge;
    private final String isRepeatData;
    private final Integer expiredDaysUrl;
    private final String isRealtimeCrawl;
    private final Integer crawlNumLimit;
    private final String urlCheckRegex;
    private final String isNotSaveRepeatData;
    private final Long urlfetchPluginId;
    private final Long httpRequestId;
    private final String queueName;
    private final String deployQueueName;
    private final Long urlOriginSiteId;
    private final Boolean newDataInEndPage;
    private final Integer maxCrawlQueueLimit;
    private final Integer updateMode;
    private final Long urlCheckId;
    /**
     * Null or 0 means no shared login session; see SessionKeyService.
     */
    private final Integer sessionMode;
    private final Integer delay;
    private final Boolean autoInterval;
    private final Integer interval;
    private final Integer intervalMin;
    private final Integer intervalMax;
    private final Boolean pin2Sidebar;
    private final Integer skipRows;

    /**
     * Many neighbouring parameters share a type, such as the String flags, or interval,
     * intervalMin and intervalMax. Two swapped arguments still compile, so keep the order
     * identical to the Crawler_SiteTable constructor.
     */
    public SiteInput(Long siteId, String siteName, String siteUrl, String desc, Integer maxSize,
            String isAuto, String isRepeat, String isLoop, String isMerge, String isRepeatData,
            Integer expiredDaysUrl, String isRealtimeCrawl, Integer crawlNumLimit, String urlCheckRegex, String isNotSaveRepeatData,
            Long urlfetchPluginId, Long httpRequestId, String queueName, String deployQueueName, Long urlOriginSiteId, Boolean newDataInEndPage,
            Integer maxCrawlQueueLimit, Integer updateMode, Long urlCheckId, Integer sessionMode, Integer delay, Boolean autoInterval,
            Integer interval, Integer intervalMin, Integer intervalMax, Boolean pin2Sidebar, Integer skipRows) {
        this.siteId = siteId;
        this.siteName = siteName;
        this.siteUrl = siteUrl;
        this.desc = desc;
        this.maxSize = maxSize;
        this.isAuto = isAuto;
        this.isRepeat = isRepeat;
        this.isLoop = isLoop;
        this.isMerge = isMerge;
        this.isRepeatData = isRepeatData;
        this.expiredDaysUrl = expiredDaysUrl;
        this.isRealtimeCrawl = isRealtimeCrawl;
        this.crawlNumLimit = crawlNumLimit;
        this.urlCheckRegex = urlCheckRegex;
        this.isNotSaveRepeatData = isNotSaveRepeatData;
        this.urlfetchPluginId = urlfetchPluginId;
        this.httpRequestId = httpRequestId;
        this.queueName = queueName;
        this.deployQueueName = deployQueueName;
        this.urlOriginSiteId = urlOriginSiteId;
        this.newDataInEndPage = newDataInEndPage;
        this.maxCrawlQueueLimit = maxCrawlQueueLimit;
        this.updateMode = updateMode;
        this.urlCheckId = urlCheckId;
        this.sessionMode = sessionMode;
        this.delay = delay;
        this.autoInterval = autoInterval;
        this.interval = interval;
        this.intervalMin = intervalMin;
        this.intervalMax = intervalMax;
        this.pin2Sidebar = pin2Sidebar;
        this.skipRows = skipRows;
    }

    public Long getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getDesc() {
        return desc;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public String getIsAuto() {
        return isAuto;
    }

    public String getIsRepeat() {
        return isRepeat;
    }

    public String getIsLoop() {
        return isLoop;
    }

    public String getIsMerge() {
        return isMerge;
    }

    public String getIsRepeatData() {
        return isRepeatData;
    }

    public Integer getExpiredDaysUrl() {
        return expiredDaysUrl;
    }

    public String getIsRealtimeCrawl() {
        return isRealtimeCrawl;
    }

    public Integer getCrawlNumLimit() {
        return crawlNumLimit;
    }

    public String getUrlCheckRegex() {
        return urlCheckRegex;
    }

    public String getIsNotSaveRepeatData() {
        return isNotSaveRepeatData;
    }

    public Long getUrlfetchPluginId() {
        return urlfetchPluginId;
    }

    public Long getHttpRequestId() {
        return httpRequestId;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getDeployQueueName() {
        return deployQueueName;
    }

    public Long getUrlOriginSiteId() {
        return urlOriginSiteId;
    }

    public Boolean getNewDataInEndPage() {
        return newDataInEndPage;
    }

    public Integer getMaxCrawlQueueLimit() {
        return maxCrawlQueueLimit;
    }

    public Integer getUpdateMode() {
        return updateMode;
    }

    public Long getUrlCheckId() {
        return urlCheckId;
    }

    public Integer getSessionMode() {
        return sessionMode;
    }

    public Integer getDelay() {
        return delay;
    }

    public Boolean getAutoInterval() {
        return autoInterval;
    }

    public Integer getInterval() {
        return interval;
    }

    public Integer getIntervalMin() {
        return intervalMin;
    }

    public Integer getIntervalMax() {
        return intervalMax;
    }

    public Boolean getPin2Sidebar() {
        return pin2Sidebar;
    }

    public Integer getSkipRows() {
        return skipRows;
    }
}
