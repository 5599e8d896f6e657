package app.crawler;

/**
 * Closes the previous crawl of a site: its crawl log gets its counts and finish date.
 */
public class PreviousService {

    private final AppContext context;

    public PreviousService(AppContext context) {
        this.context = context;
    }

    public void finishLog(Long previousId) {
        // With a null id no crawl log is touched.
        if (previousId != null) {
            context.getCrawlDataLogDao().finishLog(previousId);
        }
    }
}
