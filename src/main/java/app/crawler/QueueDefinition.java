package app.crawler;

/**
 * A queue of queue.xml: its name, mode (push or pull), rate and pool size. A pull queue is transient: its tasks
 * go to the store and no runner leases them.
 */
public class QueueDefinition {

    private final String queueName;

    private final String category;

    private final String rate;

    private final int poolSize;

    public QueueDefinition(String queueName, String mode, String rate, String maxConcurrentRequests) {
        this.queueName = queueName;
        // No mode given means a push queue.
        this.category = mode == null ? "push" : mode;
        this.rate = rate;
        // Pool size defaults to 2; a non-numeric value throws NumberFormatException.
        this.poolSize = maxConcurrentRequests == null ? 2 : Integer.parseInt(maxConcurrentRequests);
    }

    /**
     * The queue name is also its key.
     */
    public String getKey() {
        return queueName;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getCategory() {
        return category;
    }

    public String getRate() {
        return rate;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public boolean isTransient() {
        return "pull".equals(category);
    }

    /** Seconds between two runs of the queue: the time unit of its rate (s, m, h or d). */
    public long getInterval() {
        // Only the last character counts: a rate ending in m gives 60 and one ending in h gives
        // 3600. No rate or an unknown unit gives 1.
        char unit = rate == null ? 's' : rate.charAt(rate.length() - 1);
        return unit == 'm' ? 60 : unit == 'h' ? 3600 : unit == 'd' ? 86400 : 1;
    }
}
