package app.crawler;

/**
 * Ends the retries of a crawl: its crawl log takes the status the crawl ended with.
 */
public class RetryRecordService {

    private final AppContext context;

    public RetryRecordService(AppContext context) {
        this.context = context;
    }

    public void deleteRetry(Long taskId, Integer status) {
        // A null task id leaves every crawl log untouched; status may be null.
        if (taskId != null) {
            context.getCrawlDataLogDao().setStatus(taskId, status);
        }
    }
}
