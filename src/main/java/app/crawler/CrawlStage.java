package app.crawler;

/**
 * The stage of the crawl that a crawl log line belongs to.
 */
public enum CrawlStage {
    /**
     * Adding or reordering constants changes their ordinal() values and the order of values().
     */
    DATA_CRAWL, FILE_DOWNLOAD, FILE_DOWNLOAD_RETRY
}
