package app.crawler;

/**
 * Short log calls, on the application log.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Level and destination are whatever AppLogger does.
     */
    public static void info(String message) {
        AppLogger.info(message);
    }

    public static void warn(String message) {
        AppLogger.warn(message);
    }
}
