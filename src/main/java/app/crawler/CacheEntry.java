package app.crawler;

/**
 * The definition of a task queue.
 */
public class CacheEntry {

    private String rate;

    public String getRate() {
        return rate;
    }
}
