package app.crawler;

/**
 * A task form for {@link CrawlRulesApi#createSite} and {@link CrawlRulesApi#updateSite}, as {@link TaskSaveServlet}
 * reads it. The rules service reads the form's fields under its own names: the charset and headers of the HTTP
 * request profile are its post data and post params, the profile's name its site name, the update mode its page
 * rows, the interval settings its run settings.
 */
public class ImportParams {

    private final String url;

    private final Long siteId;

    private final Long rulesVerId;

    private final String rulesJson;

    private final String startUrl;

    private final String cronDate;

    private final String cronTime;

    private final boolean isJs;

    private final Long pluginId;

    private final String charset;

    private final String headers;

    private final String webhooks;

    private final Boolean pin2Sidebar;

    private final Integer maxSize;

    /**
     * The fields below are set after construction and default to null or false.
     */
    private boolean autoInterval;

    private Integer interval;

    private Integer intervalMin;

    private Integer intervalMax;

    private String httpRequestName;

    private Boolean newDataInEndPage;

    private Integer skipRows;

    private String taskName;

    private String realtimeCrawl;

    private boolean addUrl;

    private Integer updateMode;

    private Integer delay;

    private Long cronId;

    /**
     * Only these fourteen values are fixed at construction.
     */
    public ImportParams(String url, Long siteId, Long rulesVerId, String rulesJson, String startUrl, String cronDate,
            String cronTime, boolean isJs, Long pluginId, String charset, String headers, String webhooks,
            Boolean pin2Sidebar, Integer maxSize) {
        this.url = url;
        this.siteId = siteId;
        this.rulesVerId = rulesVerId;
        this.rulesJson = rulesJson;
        this.startUrl = startUrl;
        this.cronDate = cronDate;
        this.cronTime = cronTime;
        this.isJs = isJs;
        this.pluginId = pluginId;
        this.charset = charset;
        this.headers = headers;
        this.webhooks = webhooks;
        this.pin2Sidebar = pin2Sidebar;
        this.maxSize = maxSize;
    }

    public String getUrl() {
        return url;
    }

    public Long getSiteId() {
        return siteId;
    }

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public String getRulesJson() {
        return rulesJson;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public String getWebhooks() {
        return webhooks;
    }

    /** The cron date: empty for a run every cronTime (HH:mm), "0000-00-00" for a daily run, else a day. */
    public String getCronExpr() {
        return cronDate;
    }

    /**
     * Returns the cron time. It is HH:mm when the cron date is empty.
     */
    public String getCronType() {
        return cronTime;
    }

    public boolean getIsJs() {
        return isJs;
    }

    public Long getPluginId() {
        return pluginId;
    }

    /**
     * Returns the profile's charset.
     */
    public String getPostData() {
        return charset;
    }

    /**
     * Returns the profile's headers.
     */
    public String getPostParams() {
        return headers;
    }

    /**
     * Returns pin2Sidebar.
     */
    public Boolean getIsEnabled() {
        return pin2Sidebar;
    }

    /**
     * Returns maxSize.
     */
    public Integer getMaxRecords() {
        return maxSize;
    }

    /**
     * Returns autoInterval.
     */
    public boolean getIsAutoRun() {
        return autoInterval;
    }

    public void setAutoInterval(boolean autoInterval) {
        this.autoInterval = autoInterval;
    }

    /**
     * Returns the interval.
     */
    public Integer getRetryCount() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    /**
     * Returns intervalMin.
     */
    public Integer getTimeoutSeconds() {
        return intervalMin;
    }

    public void setIntervalMin(Integer intervalMin) {
        this.intervalMin = intervalMin;
    }

    /**
     * Returns intervalMax.
     */
    public Integer getMaxDepth() {
        return intervalMax;
    }

    public void setIntervalMax(Integer intervalMax) {
        this.intervalMax = intervalMax;
    }

    /**
     * Returns the HTTP request profile's name.
     */
    public String getSiteName() {
        return httpRequestName;
    }

    public void setHttpRequestName(String httpRequestName) {
        this.httpRequestName = httpRequestName;
    }

    /**
     * Returns newDataInEndPage.
     */
    public Boolean getIsFollow() {
        return newDataInEndPage;
    }

    public void setNewDataInEndPage(Boolean newDataInEndPage) {
        this.newDataInEndPage = newDataInEndPage;
    }

    /**
     * Returns skipRows.
     */
    public Integer getPageSize() {
        return skipRows;
    }

    public void setSkipRows(Integer skipRows) {
        this.skipRows = skipRows;
    }

    /**
     * Returns the task name.
     */
    public String getSiteSuffix() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Returns realtimeCrawl.
     */
    public String getSiteFilter() {
        return realtimeCrawl;
    }

    public void setRealtimeCrawl(String realtimeCrawl) {
        this.realtimeCrawl = realtimeCrawl;
    }

    /**
     * Returns addUrl.
     */
    public boolean isStartNow() {
        return addUrl;
    }

    public void setAddUrl(boolean addUrl) {
        this.addUrl = addUrl;
    }

    /**
     * Returns the update mode.
     */
    public Integer getPageRows() {
        return updateMode;
    }

    public void setUpdateMode(Integer updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * Returns the delay.
     */
    public Integer getThreadCount() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    /**
     * Returns cronId.
     */
    public Long getScheduleId() {
        return cronId;
    }

    public void setCronId(Long cronId) {
        this.cronId = cronId;
    }
}
