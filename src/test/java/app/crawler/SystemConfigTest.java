package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * SystemConfig reads system.properties, and the properties written through to it override the file and the defaults.
 */
class SystemConfigTest {

    private final SystemConfig config = SystemConfig.getInstance();

    @Test
    void readsTheFileThenOverridesThenDefaults() {
        assertEquals("UTF-8", config.getHttpRequestCharset());
        assertEquals(Integer.valueOf(10), config.getConfigInt("spider.maxNum"));
        assertFalse(config.getApiKey().isEmpty());
        // The RPC auth is the API key itself.
        assertEquals(config.getRpcAuth(), config.getApiKey());
        try {
            config.setProperty("queue.cache.size", "5");
            assertEquals(5, config.getQueueCacheSize());
            config.removeProperty("queue.cache.size");
            // After removal the getter falls back to its default of 1000, while getProperty gives
            // "" rather than null.
            assertEquals(1000, config.getQueueCacheSize());
            assertEquals("", config.getProperty("queue.cache.size"));
        } finally {
            // Restores the file's value for later tests.
            config.setProperty("queue.cache.size", "1000");
        }
    }

    @Test
    void headersAreAFreshMapAndTheTimeZoneFallsBackToTheServers() {
        config.getHeaders().put("X-Test", "1");
        // Each call builds a new map, so changes to one do not carry over.
        assertFalse(config.getHeaders().containsKey("X-Test"));
        assertTrue(config.getHeaders().get("Accept").startsWith("text/html"));

        assertEquals(TimeZone.getDefault(), config.getTimeZone());
        try {
            config.setProperty("time.zone", "GMT+08:00");
            // Eight hours is 28,800,000 ms.
            assertEquals(8 * 3600 * 1000, config.getTimeZone().getRawOffset());
        } finally {
            // An empty zone falls back to the server's default zone.
            config.setProperty("time.zone", "");
        }
    }
}
