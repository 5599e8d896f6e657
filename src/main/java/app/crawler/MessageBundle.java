package app.crawler;

/**
 * The program's message texts, from messages.properties.
 */
public final class MessageBundle {

    private MessageBundle() {
    }

    public static String getString(String key) {
        return Messages.getString(key);
    }

    /**
     * getMessage and format are the same call. Like Messages, they return the key when no text is
     * found.
     */
    public static String getMessage(String key, Object... args) {
        return Messages.format(key, args);
    }

    public static String format(String key, Object... args) {
        return Messages.format(key, args);
    }
}
