package app.crawler;

/**
 * The outcome or state that a crawl log line reports.
 */
public enum LogLevel {
    INFO, SUCCESS, FAILURE, STATUS_FILE_DOWNLOAD_DOWNLOADING
}
