package app.crawler;

/**
 * Reports on the crawl logs, as JSON ({@link CrawlLogService}).
 */
public interface CrawlLogApi {

    Integer getLogCount(Long logId);

    boolean deleteLog(Long logId);

    /**
     * Reports on the given logs of the site, as JSON.
     */
    String buildQueueReport(Long siteId, Long[] logIds);

    String buildTaskPage(Long siteId, int pageNo, Integer pageSize);

    String buildRecentReport(Long siteId);
}
