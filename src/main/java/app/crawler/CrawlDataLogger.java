package app.crawler;

import com.google.common.base.Throwables;

/**
 * Writes the crawl log: one line per event of a site's (or task's) crawl, into the application log.
 */
public class CrawlDataLogger {

    /**
     * Logs an event of a crawl stage for a URL; failures are logged as errors.
     */
    public void record(Long id, String type, String url, CrawlStage stage, LogLevel level, String message) {
        // A null message drops the " : " part. For example, type "site" and id 7 give "[site] 7
        // <stage> <level> <url>".
        String line = "[" + type + "] " + id + " " + stage + " " + level + " " + url + (message == null ? "" : " : " + message);
        // Only FAILURE goes to the error log. Every other level, null included, is logged as info.
        if (level == LogLevel.FAILURE) {
            AppLogger.error(line);
        } else {
            AppLogger.info(line);
        }
    }

    public void writeLog(Long id, String type, String url, CrawlStage stage) {
        record(id, type, url, stage, LogLevel.INFO, null);
    }

    public void updateStatus(Long id, String type, String url, CrawlStage stage, LogLevel level) {
        record(id, type, url, stage, level, null);
    }

    /**
     * For lines with no stage or URL.
     */
    public void writeLog(Long id, String type, String message) {
        AppLogger.info("[" + type + "] " + id + " " + message);
    }

    public void write(String message) {
        AppLogger.info(message);
    }

    public String getMessage(String key, Object... args) {
        return Messages.getMessage(key, args);
    }

    public String formatError(Exception e) {
        return Throwables.getStackTraceAsString(e);
    }
}
