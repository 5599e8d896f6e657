package app.crawler;

/**
 * The crawl counts that {@link CrawlerAdminService#getCrawlStatsJson()} reports.
 */
public class CrawlStats {

    /**
     * Integer rather than int, so a count that was never set stays null instead of 0.
     */
    private Integer crawlUrlCount;

    private Integer crawlUrlFailureCount;

    private Integer fileDownloadFailureCount;

    private Integer crawlUrlCountDay;

    public void setCrawlUrlCount(Integer crawlUrlCount) {
        this.crawlUrlCount = crawlUrlCount;
    }

    public void setCrawlUrlFailureCount(Integer crawlUrlFailureCount) {
        this.crawlUrlFailureCount = crawlUrlFailureCount;
    }

    public void setFileDownloadFailureCount(Integer fileDownloadFailureCount) {
        this.fileDownloadFailureCount = fileDownloadFailureCount;
    }

    public void setCrawlUrlCountDay(Integer crawlUrlCountDay) {
        this.crawlUrlCountDay = crawlUrlCountDay;
    }
}
