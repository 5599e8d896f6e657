package app.crawler;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_UrlCheckTable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The crawl form of a site: what a spider needs to crawl it. Stored serialized in Crawler_CrawlInfoCacheTable.
 * {@link CrawlDataCache} builds it; its digest (md5Digest) names it to the spiders.
 */
public class CrawlConfig implements Serializable {

    /**
     * Forms are stored serialized with this fixed UID. Removing or retyping a field can make
     * stored forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** The rule groups, one per rules version (a page of the site). */
    private List<List<RuleBean>> ruleGroups;

    private String rulesText;

    private int maxSize;

    private boolean loop;

    private boolean merge;

    private int retryTimes;

    private boolean newDataInEndPage;

    private Long siteId;

    private Integer skipRows;

    /**
     * CrawlEngine creates it when a charset is given, so it may be null. The charset stays set on
     * the form afterwards.
     */
    private CrawlSession session;

    private FetchRequest urlFetchPlugin;

    private Crawler_UrlCheckTable urlCheck;

    private HttpProxy proxy;

    /** The digest of the form of the site that the next-link variable sends the crawl to. */
    private String nextLinkDigest;

    /** Where spiders fetch forms by digest: the form service (API110) of this server. */
    private String remoteUrl;

    private Map<String, String> params;

    private String md5Digest;

    // the API crawl (SessionCookieCrawler): where its result goes, its paging and next page
    /** Where a crawl with this form posts its result. */
    private String callbackUrl;

    private String callbackExtra;

    /** The digest of the form that a shared crawl uses instead. */
    private String parentKey;

    private Integer cookieFreshness;

    private Long rulesVersionId;

    /** The extracted records go to the callback a page of pageRule records at a time. */
    private boolean paging;

    private Integer pageRule;

    /** A crawl follows the next page links of its pages. */
    private boolean multiPage;

    /** The next page link of the page last extracted (the SYS_VAR_NEXTLINKEXPRESS rule). */
    private String nextPageUrl;

    private int depth;

    public List<List<RuleBean>> getRuleGroups() {
        return ruleGroups;
    }

    /**
     * Sets the rule groups read by getRuleGroups. The list is held as given, not copied.
     */
    public void setPages(List<List<RuleBean>> ruleGroups) {
        this.ruleGroups = ruleGroups;
    }

    public String getRulesText() {
        return rulesText;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /** Every rule of the site gives one record per value (the site's isLoop). */
    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void setNewDataInEndPage(boolean newDataInEndPage) {
        this.newDataInEndPage = newDataInEndPage;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public void setSkipRows(Integer skipRows) {
        this.skipRows = skipRows;
    }

    public CrawlSession getSession() {
        return session;
    }

    public void setSession(CrawlSession session) {
        this.session = session;
    }

    public FetchRequest getUrlFetchPlugin() {
        return urlFetchPlugin;
    }

    public void setUrlFetchPlugin(FetchRequest urlFetchPlugin) {
        this.urlFetchPlugin = urlFetchPlugin;
    }

    /** The id of the URL-fetch plugin setting, when the form has one. */
    public Long getPluginId() {
        // Null when there is no URL-fetch plugin, rather than throwing.
        return urlFetchPlugin == null ? null : urlFetchPlugin.getPluginId();
    }

    public void setUrlCheck(Crawler_UrlCheckTable urlCheck) {
        this.urlCheck = urlCheck;
    }

    public HttpProxy getProxy() {
        return proxy;
    }

    public void setNextLinkDigest(String nextLinkDigest) {
        this.nextLinkDigest = nextLinkDigest;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    /**
     * Holds the caller's map itself, so later changes to it show here.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * The name the spiders ask for this form by. Changing how it is computed breaks lookups of
     * stored forms.
     */
    public String getDigest() {
        return md5Digest;
    }

    public void setMd5Digest(String md5Digest) {
        this.md5Digest = md5Digest;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * A null URL means the crawl result goes to no callback.
     */
    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getCallbackExtra() {
        return callbackExtra;
    }

    public void setCallbackExtra(String callbackExtra) {
        this.callbackExtra = callbackExtra;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setCookieFreshness(Integer cookieFreshness) {
        this.cookieFreshness = cookieFreshness;
    }

    public Long getRulesVersionId() {
        return rulesVersionId;
    }

    public boolean isPaging() {
        return paging;
    }

    public void setPaging(boolean paging) {
        this.paging = paging;
    }

    public Integer getPageRule() {
        return pageRule;
    }

    /**
     * May be null; it counts records, not pages.
     */
    public void setPageRule(Integer pageRule) {
        this.pageRule = pageRule;
    }

    public boolean isMultiPage() {
        return multiPage;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public void setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
    }

    /**
     * True for any non-null link, an empty one included.
     */
    public boolean hasNextPage() {
        return nextPageUrl != null;
    }

    public int getDepth() {
        return depth;
    }
}
