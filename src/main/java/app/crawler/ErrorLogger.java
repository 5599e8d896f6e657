package app.crawler;

import java.util.logging.Level;

/**
 * The error log, on java.util.logging.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(Throwable e) {
        // String.valueOf gives the exception's own text as the record message, and "null" for a
        // null throwable.
        AppLogger.log(Level.SEVERE, String.valueOf(e), e);
    }

    public static void logException(Throwable e) {
        AppLogger.log(Level.SEVERE, String.valueOf(e), e);
    }

    public static void logThrowable(Throwable e) {
        AppLogger.log(Level.SEVERE, String.valueOf(e), e);
    }

    public static void logError(Throwable e) {
        AppLogger.log(Level.SEVERE, String.valueOf(e), e);
    }

    public static void logError(String message) {
        // No throwable is attached, so only the message is logged.
        AppLogger.log(Level.SEVERE, message, null);
    }

    public static void logError(String message, Throwable e) {
        AppLogger.log(Level.SEVERE, message, e);
    }

    public static void logMessage(String message) {
        // Logged at SEVERE like the others, despite the name.
        AppLogger.log(Level.SEVERE, message, null);
    }

    public static void error(String message, Throwable e) {
        AppLogger.log(Level.SEVERE, message, e);
    }

    public static void logErrorWithCause(String message, Throwable e) {
        AppLogger.log(Level.SEVERE, message, e);
    }

    public static void logWarn(String message, Throwable e) {
        // logWarn and logWarning are the only methods that log below SEVERE.
        AppLogger.log(Level.WARNING, message, e);
    }

    public static void logWarning(String message) {
        AppLogger.log(Level.WARNING, message, null);
    }
}
