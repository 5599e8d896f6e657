package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flags of the spider pool kept in memory by name (such as {@link LogType#SPLC}, whether any spider is registered).
 */
public class BotSettings {

    /**
     * ConcurrentHashMap rejects null keys and values, so putValue with a null throws
     * NullPointerException.
     */
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }
}
