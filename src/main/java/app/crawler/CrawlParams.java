package app.crawler;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A crawl handed to the crawl API: the URL and site, the rules to crawl with, and how far and how long to crawl.
 * It travels on the {@link MessageQueue} as the message of its name.
 */
public class CrawlParams implements CrawlerInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long recordId;
    private final Long taskId;
    private final String name;
    private final String rules;
    private final boolean follow;
    private final String ruleKey;
    private final String charset;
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
    private int state;
    private final Long groupId;
    private final String owner;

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
        return null;
    }

    @Override
    public String getKey() {
        return ruleKey;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public Long getId() {
        return recordId;
    }

    @Override
    public String getVersion() {
        return null;
    }
}
