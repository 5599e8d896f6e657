package app.crawler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application log, on java.util.logging.
 */
public final class AppLogger {

    private static final Logger LOGGER = Logger.getLogger("app.crawler");

    private AppLogger() {
    }

    /**
     * Logged at FINE, which java.util.logging's default configuration does not print.
     */
    public static void debug(String message) {
        LOGGER.fine(message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    /**
     * Same as info; logError likewise matches error(String).
     */
    public static void logInfo(String message) {
        LOGGER.info(message);
    }

    /**
     * String.valueOf turns a null message into "null" instead of throwing.
     */
    public static void log(Object message) {
        LOGGER.info(String.valueOf(message));
    }

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    public static void error(String message) {
        LOGGER.severe(message);
    }

    public static void error(String message, Throwable e) {
        LOGGER.log(Level.SEVERE, message, e);
    }

    public static void logError(String message) {
        LOGGER.severe(message);
    }

    static void log(Level level, String message, Throwable e) {
        LOGGER.log(level, message, e);
    }
}
