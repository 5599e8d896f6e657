package app.crawler;

import com.evsaro.crawler.model.Crawler_FileDownloadStatusTable;

/**
 * Records a file download that a file-save plugin makes: the download's status row, which a retry of the download
 * reads. Pooled; a plugin gets it with the download.
 */
public class DownloadRecorder {

    private final AppContext context;

    /**
     * Each recordDownload replaces this with a new row, so getStatus gives the latest download's
     * row, and null before the first.
     */
    private Crawler_FileDownloadStatusTable status;

    public DownloadRecorder(AppContext context) {
        this.context = context;
    }

    /** Stores the status row of the download of the URL (found on the page at baseUrl) for the site. */
    public void recordDownload(String baseUrl, String url, Long siteId, Long taskId, String subDir) {
        status = new Crawler_FileDownloadStatusTable();
        status.setSiteId(siteId);
        status.setOriginalFile(url);
        status.setFileSaveSubDir(subDir);
        // Saved at once, so a retry of the download can read the row.
        context.getDao().saveOrUpdate(status);
    }

    public Crawler_FileDownloadStatusTable getStatus() {
        return status;
    }
}
