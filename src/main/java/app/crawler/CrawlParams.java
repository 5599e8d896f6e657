package app.crawler;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.plugin.bo.HttpCookieBo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A crawl handed to the crawl API: the URL and site, the rules to crawl with, and how far and how long to crawl.
 * It travels on the {@link MessageQueue} as the message of its name.
 */
public class CrawlParams implements CrawlerInfo, Serializable {

    /**
     * Messages already on the queue were serialized with these fields. Removing or retyping one
     * can make them unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The fields set by the constructor are final, except state. The fields after owner are filled
     * in by setters as the crawl goes on.
     */
    private final Long recordId;
    private final Long taskId;
    private final String name;
    private final String rules;
    private final boolean follow;
    private final String ruleKey;
    private final String charset;
    /**
     * maxPages, depth and limit are Integer and may be null. timeout and retry are plain int and
     * read 0 when passed so.
     */
    private final Integer maxPages;
    private final Long parentId;
    private final Integer depth;
    private final Integer limit;
    private final int timeout;
    private final String url;
    private final Long siteId;
    private final int retry;
    private final String extra;
    private final List<String> ruleList;
    private final boolean async;
    private final String description;
    private final Long userId;
    /**
     * The only constructor field that can change later.
     */
    private int state;
    private final Long groupId;
    private final String owner;

    // the site crawl (SiteCrawler) and the API crawl (SessionCookieCrawler)
    private int step;
    /**
     * Until set, these ints read 0, the booleans false and the other fields null.
     */
    private String requestUrl;
    private String urlDigest;
    private String sessionKey;
    private int baseDelay;
    private String apiType;
    private Long previousId;
    private String spiderName;
    private String crawlKey;
    private String crawlName;
    private Integer priority;
    private Integer pageSize;
    private Integer pageNo;
    private List<String> urlList;
    private boolean retryable;
    private String siteKey;
    private String apiKey;
    private String message;
    private String appKey;
    private String appSecret;
    private String loadUrl;
    private Long host;
    private String title;
    private Integer compareType;
    private Integer gettedDataNum;
    private String codeType;
    private String ipType;
    private boolean share;
    private boolean shareUrl;
    private Long urlId;
    private boolean followAdd;
    private int errorRetry;
    private String urlfilterTypeId;
    private int imgLoad;
    private int sourceType;
    private int sourceId;
    private List<List<RuleBean>> dataRules;
    private List<HttpCookieBo> cookies;
    private Integer cookieFreshness;
    private int isRefresh;
    private int countRows;
    private int fetchTimes;

    /**
     * Twenty-three arguments in a fixed order, many of the same type (name, rules, ruleKey and
     * charset are all String). A swapped argument still compiles.
     */
    public CrawlParams(Long recordId, Long taskId, String name, String rules, boolean follow, String ruleKey,
            String charset, Integer maxPages, Long parentId, Integer depth, Integer limit, int timeout, String url,
            Long siteId, int retry, String extra, List<String> ruleList, boolean async, String description,
            Long userId, int state, Long groupId, String owner) {
        this.recordId = recordId;
        this.taskId = taskId;
        this.name = name;
        this.rules = rules;
        this.follow = follow;
        this.ruleKey = ruleKey;
        this.charset = charset;
        this.maxPages = maxPages;
        this.parentId = parentId;
        this.depth = depth;
        this.limit = limit;
        this.timeout = timeout;
        this.url = url;
        this.siteId = siteId;
        this.retry = retry;
        this.extra = extra;
        // The list is held, not copied, so changes by the caller show here.
        this.ruleList = ruleList;
        this.async = async;
        this.description = description;
        this.userId = userId;
        this.state = state;
        this.groupId = groupId;
        this.owner = owner;
    }

    public Long getRecordId() {
        return recordId;
    }

    public Long getTaskId() {
        return taskId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getRules() {
        return rules;
    }

    public boolean isFollow() {
        return follow;
    }

    public String getRuleKey() {
        return ruleKey;
    }

    public String getCharset() {
        return charset;
    }

    public Integer getMaxPages() {
        return maxPages;
    }

    public Long getParentId() {
        return parentId;
    }

    public Integer getDepth() {
        return depth;
    }

    public Integer getLimit() {
        return limit;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public Long getSiteId() {
        return siteId;
    }

    public int getRetry() {
        return retry;
    }

    @Override
    public String getExtra() {
        return extra;
    }

    public List<String> getRuleList() {
        return ruleList;
    }

    public boolean isAsync() {
        return async;
    }

    public String getDescription() {
        return description;
    }

    public Long getUserId() {
        return userId;
    }

    public int getState() {
        return state;
    }

    /**
     * State may change while the params travel; the other constructor fields cannot.
     */
    public void setState(int state) {
        this.state = state;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public String getProject() {
        // Null: these params carry no project.
        return null;
    }

    @Override
    public String getKey() {
        // The CrawlerInfo key is the rule key, not the crawl key.
        return ruleKey;
    }

    @Override
    public Map<String, String> getParams() {
        // Null, not an empty map.
        return null;
    }

    @Override
    public Long getId() {
        // The CrawlerInfo id is the record id.
        return recordId;
    }

    @Override
    public String getVersion() {
        // Null: these params carry no version.
        return null;
    }

    /** The step of the site crawl: 0 before the site is checked. */
    public int getStep() {
        return step;
    }

    /**
     * A step of 0 means the site has not been checked yet.
     */
    public void setStep(int step) {
        this.step = step;
    }

    /** The crawl API (API111) that the spider reports to. */
    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /** The digest of the site's crawl form. */
    public String getUrlDigest() {
        return urlDigest;
    }

    public void setUrlDigest(String urlDigest) {
        this.urlDigest = urlDigest;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /** Seconds to wait before the spider step, when there is no session. */
    public int getBaseDelay() {
        return baseDelay;
    }

    public void setBaseDelay(int baseDelay) {
        this.baseDelay = baseDelay;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    /** The crawl log of the site's previous crawl, closed by this one. */
    public Long getPreviousId() {
        return previousId;
    }

    public void setPreviousId(Long previousId) {
        this.previousId = previousId;
    }

    public String getSpiderName() {
        return spiderName;
    }

    public void setSpiderName(String spiderName) {
        this.spiderName = spiderName;
    }

    public String getCrawlKey() {
        return crawlKey;
    }

    public void setCrawlKey(String crawlKey) {
        this.crawlKey = crawlKey;
    }

    public String getCrawlName() {
        return crawlName;
    }

    public void setCrawlName(String crawlName) {
        this.crawlName = crawlName;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    /**
     * May be null; the type does not default it.
     */
    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public List<String> getUrlList() {
        return urlList;
    }

    public void setUrlList(List<String> urlList) {
        this.urlList = urlList;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public String getSiteKey() {
        return siteKey;
    }

    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The message the site crawl was started with. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The digest of the crawl form of an API crawl. */
    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /** Where the crawl form of an API crawl is served (API110). */
    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /** The URL that an API crawl loads. */
    public String getLoadUrl() {
        return loadUrl;
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    /** The id of the URL that an API crawl started from. */
    public Long getHost() {
        return host;
    }

    public void setHost(Long host) {
        this.host = host;
    }

    /** The URL that an API crawl started from. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The page of the records that an API crawl returns. */
    public Integer getCompareType() {
        return compareType;
    }

    public void setCompareType(Integer compareType) {
        this.compareType = compareType;
    }

    /** The number of pages of records, as far as known. */
    public Integer getGettedDataNum() {
        return gettedDataNum;
    }

    public void setGettedDataNum(Integer gettedDataNum) {
        this.gettedDataNum = gettedDataNum;
    }

    /** The fetch-cache key of the loaded page, when a later page of its records is wanted. */
    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public String getIpType() {
        return ipType;
    }

    public void setIpType(String ipType) {
        this.ipType = ipType;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(boolean shareUrl) {
        this.shareUrl = shareUrl;
    }

    /** The crawl log that an API crawl counts to. */
    public Long getUrlId() {
        return urlId;
    }

    public void setUrlId(Long urlId) {
        this.urlId = urlId;
    }

    public boolean isFollowAdd() {
        return followAdd;
    }

    public void setFollowAdd(boolean followAdd) {
        this.followAdd = followAdd;
    }

    /** The depth of the crawled URL: 0 for the start of a crawl. */
    public int getErrorRetry() {
        return errorRetry;
    }

    public void setErrorRetry(int errorRetry) {
        this.errorRetry = errorRetry;
    }

    public String getUrlfilterTypeId() {
        return urlfilterTypeId;
    }

    public void setUrlfilterTypeId(String urlfilterTypeId) {
        this.urlfilterTypeId = urlfilterTypeId;
    }

    /** The delay of the URL's queue. */
    public int getImgLoad() {
        return imgLoad;
    }

    public void setImgLoad(int imgLoad) {
        this.imgLoad = imgLoad;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    /** Receives the records that an API crawl extracts. */
    public List<List<RuleBean>> getDataRules() {
        return dataRules;
    }

    /**
     * Held as given, so the crawl's records land in the caller's list.
     */
    public void setDataRules(List<List<RuleBean>> dataRules) {
        this.dataRules = dataRules;
    }

    public List<HttpCookieBo> getCookies() {
        return cookies;
    }

    /**
     * Held as given, not copied.
     */
    public void setCookies(List<HttpCookieBo> cookies) {
        this.cookies = cookies;
    }

    public Integer getCookieFreshness() {
        return cookieFreshness;
    }

    public int getIsRefresh() {
        return isRefresh;
    }

    public int getCountRows() {
        return countRows;
    }

    public void setCountRows(int countRows) {
        this.countRows = countRows;
    }

    public int getFetchTimes() {
        return fetchTimes;
    }

    public void setFetchTimes(int fetchTimes) {
        this.fetchTimes = fetchTimes;
    }
}
