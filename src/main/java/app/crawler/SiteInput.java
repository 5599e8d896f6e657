package app.crawler;

/**
 * The fields of a site as {@link SiteTaskFacade} receives them, in the order of the {@code Crawler_SiteTable}
 * constructor (without its digest), which {@link SiteManagerImpl} passes them to.
 */
public class SiteInput {

    private final Long siteId;
    private final String siteName;
    private final String siteUrl;
    private final String siteType;
    private final Integer remark;
    private final String createTime;
    private final String updateTime;
    private final String enabled;
    private final String scheduleType;
    private final String scheduleValue;
    private final Integer blockTimes;
    private final String timeout;
    private final Integer threads;
    private final String retryCount;
    private final String priority;
    private final Long javaScriptCode;
    private final Long setCookie;
    private final String proxyHost;
    private final String proxyPort;
    private final Long cookie;
    private final Boolean headers;
    private final Integer charset;
    private final Integer locale;
    private final Long userAgent;
    private final Integer referer;
    private final Integer origin;
    private final Boolean siteTags;
    private final Integer isProxy;
    private final Integer loginUrl;
    private final Integer loginParams;
    private final Boolean extra;
    private final Integer note;

    public SiteInput(Long siteId, String siteName, String siteUrl, String siteType, Integer remark,
            String createTime, String updateTime, String enabled, String scheduleType, String scheduleValue,
            Integer blockTimes, String timeout, Integer threads, String retryCount, String priority,
            Long javaScriptCode, Long setCookie, String proxyHost, String proxyPort, Long cookie, Boolean headers,
            Integer charset, Integer locale, Long userAgent, Integer referer, Integer origin, Boolean siteTags,
            Integer isProxy, Integer loginUrl, Integer loginParams, Boolean extra, Integer note) {
        this.siteId = siteId;
        this.siteName = siteName;
        this.siteUrl = siteUrl;
        this.siteType = siteType;
        this.remark = remark;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.enabled = enabled;
        this.scheduleType = scheduleType;
        this.scheduleValue = scheduleValue;
        this.blockTimes = blockTimes;
        this.timeout = timeout;
        this.threads = threads;
        this.retryCount = retryCount;
        this.priority = priority;
        this.javaScriptCode = javaScriptCode;
        this.setCookie = setCookie;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.cookie = cookie;
        this.headers = headers;
        this.charset = charset;
        this.locale = locale;
        this.userAgent = userAgent;
        this.referer = referer;
        this.origin = origin;
        this.siteTags = siteTags;
        this.isProxy = isProxy;
        this.loginUrl = loginUrl;
        this.loginParams = loginParams;
        this.extra = extra;
        this.note = note;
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

    public String getSiteType() {
        return siteType;
    }

    public Integer getRemark() {
        return remark;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getEnabled() {
        return enabled;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public String getScheduleValue() {
        return scheduleValue;
    }

    public Integer getBlockTimes() {
        return blockTimes;
    }

    public String getTimeout() {
        return timeout;
    }

    public Integer getThreads() {
        return threads;
    }

    public String getRetryCount() {
        return retryCount;
    }

    public String getPriority() {
        return priority;
    }

    public Long getJavaScriptCode() {
        return javaScriptCode;
    }

    public Long getSetCookie() {
        return setCookie;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public Long getCookie() {
        return cookie;
    }

    public Boolean getHeaders() {
        return headers;
    }

    public Integer getCharset() {
        return charset;
    }

    public Integer getLocale() {
        return locale;
    }

    public Long getUserAgent() {
        return userAgent;
    }

    public Integer getReferer() {
        return referer;
    }

    public Integer getOrigin() {
        return origin;
    }

    public Boolean getSiteTags() {
        return siteTags;
    }

    public Integer getIsProxy() {
        return isProxy;
    }

    public Integer getLoginUrl() {
        return loginUrl;
    }

    public Integer getLoginParams() {
        return loginParams;
    }

    public Boolean getExtra() {
        return extra;
    }

    public Integer getNote() {
        return note;
    }
}
