package app.crawler;

import com.evsaro.crawler.model.Crawler_FileDownloadStatusTable;

/**
 * Records the retry of a failed file download: which download, and how many times it has been tried. Pooled; a
 * plugin gets it with the retried download.
 */
public class RetryDownloadRecorder {

    private int retryCount;

    private Crawler_FileDownloadStatusTable status;

    public void recordRetry(int retryCount, Crawler_FileDownloadStatusTable status) {
        // Overwrites both fields; a pooled instance keeps the last retry until it is set again.
        this.retryCount = retryCount;
        this.status = status;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public Crawler_FileDownloadStatusTable getStatus() {
        return status;
    }
}
