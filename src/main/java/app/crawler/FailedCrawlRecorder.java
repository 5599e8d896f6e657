package app.crawler;

/**
 * Records a site crawl that failed and will not be retried again: on the crawl log and its error count.
 */
public class FailedCrawlRecorder {

    private final AppContext context;

    public FailedCrawlRecorder(AppContext context) {
        this.context = context;
    }

    public void markFailed(Long previousId, Long taskId, String tag, String urls, Integer priority, Long siteId) {
        // The error counts against the task's log, while the failure entry goes to the site's log
        // with the URLs.
        context.getStatisticsApi().recordCount(1, LogTarget.ERRS.name(), taskId);
        context.getLogService().record(siteId, LogType.LOGS.name(), urls, CrawlStage.DATA_CRAWL, LogLevel.FAILURE,
                Messages.getMessage("crawl.retry.exhausted"));
    }
}
