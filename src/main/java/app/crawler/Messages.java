package app.crawler;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's message texts, from messages.properties.
 */
public final class Messages {

    /**
     * Loaded once, when the class initializes. A missing messages bundle makes that initialization
     * fail.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key returns the key itself, so a wrong key shows up as raw text rather
            // than as an exception.
            return key;
        }
    }

    public static String format(String key, Object... args) {
        // MessageFormat rules apply: {0} and so on are filled in, and a single quote must be
        // doubled to appear.
        return MessageFormat.format(getString(key), args);
    }

    public static String get(String key, Object... args) {
        return format(key, args);
    }

    public static String getMessage(String key, Object... args) {
        return format(key, args);
    }
}
