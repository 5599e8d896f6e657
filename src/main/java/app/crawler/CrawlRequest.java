package app.crawler;

import java.util.List;

/**
 * A URL for the crawl side to fetch, with where it came from and how far the crawl has got.
 */
public class CrawlRequest extends PoolEntryBase {

    /**
     * Fixed so a serialized request stays readable while its fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String readInfoUrl;
    private final String readInfoDigest;
    private final Long originalUrlId;
    private final String originalUrl;
    private final String crawlUrl;
    private final String logSeq;
    private final boolean nextLink;
    private final Long crawlDataLogId;
    private final Integer startPosition;
    private final Integer pathPosition;
    private final int exceptionTimes;
    private final int spiderDepth;
    private final String crawlCacheKey;
    private final List<?> crawlLists;
    private final boolean firstReturn;
    private final String spiderKey;
    private final boolean shareUrl;
    private final int delay;
    private final int countRows;
    private final int fetchTimes;
    /**
     * siteId and version are the only fields that may change after construction; the rest are
     * fixed by the constructor.
     */
    private Long siteId;
    private String version;

    public CrawlRequest(String readInfoUrl, String readInfoDigest, Long originalUrlId, String originalUrl,
            String crawlUrl, String logSeq, Integer pageTimes, boolean nextLink, Long crawlDataLogId,
            Integer startPosition, Integer pathPosition, int exceptionTimes, int spiderDepth, String crawlCacheKey,
            List<?> crawlLists, boolean firstReturn, String spiderKey, int retryCount, boolean shareUrl, int delay,
            int countRows, int fetchTimes) {
        // Every request is keyed CRAWL_URL, which picks its handler on the message queue.
        setKey(ActionType.CRAWL_URL.name());
        this.readInfoUrl = readInfoUrl;
        this.readInfoDigest = readInfoDigest;
        this.originalUrlId = originalUrlId;
        this.originalUrl = originalUrl;
        this.crawlUrl = crawlUrl;
        this.logSeq = logSeq;
        this.nextLink = nextLink;
        this.crawlDataLogId = crawlDataLogId;
        this.startPosition = startPosition;
        this.pathPosition = pathPosition;
        this.exceptionTimes = exceptionTimes;
        this.spiderDepth = spiderDepth;
        this.crawlCacheKey = crawlCacheKey;
        this.crawlLists = crawlLists;
        this.firstReturn = firstReturn;
        this.spiderKey = spiderKey;
        this.shareUrl = shareUrl;
        this.delay = delay;
        this.countRows = countRows;
        this.fetchTimes = fetchTimes;
    }

    /**
     * Hands out crawlLists as given, not a copy.
     */
    @Override
    public Object getExtra() {
        return crawlLists;
    }

    /** The rules version the URL is crawled with. */
    @Override
    public String getVersion() {
        // Null until setVersion is called.
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getReadInfoUrl() {
        return readInfoUrl;
    }

    public String getReadInfoDigest() {
        return readInfoDigest;
    }

    public Long getOriginalUrlId() {
        return originalUrlId;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getCrawlUrl() {
        return crawlUrl;
    }

    public String getLogSeq() {
        return logSeq;
    }

    public boolean isNextLink() {
        return nextLink;
    }

    public Long getCrawlDataLogId() {
        return crawlDataLogId;
    }

    public Integer getStartPosition() {
        return startPosition;
    }

    public Integer getPathPosition() {
        return pathPosition;
    }

    public int getExceptionTimes() {
        return exceptionTimes;
    }

    public int getSpiderDepth() {
        return spiderDepth;
    }

    public String getCrawlCacheKey() {
        return crawlCacheKey;
    }

    public boolean isFirstReturn() {
        return firstReturn;
    }

    public String getSpiderKey() {
        return spiderKey;
    }

    public boolean isShareUrl() {
        return shareUrl;
    }

    public int getDelay() {
        return delay;
    }

    public int getCountRows() {
        return countRows;
    }

    public int getFetchTimes() {
        return fetchTimes;
    }
}
