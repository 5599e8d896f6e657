package app.crawler;

import java.util.ArrayList;
import java.util.List;

/**
 * The spiders that {@link CrawlBotService} has handed out (null until loaded), and the counts of the tasks that
 * wait and run on this crawler's queues.
 */
public class SpiderPool {

    private final AppContext context;

    /**
     * Volatile, so other threads see the latest list or null. The list is only ever replaced,
     * never changed in place.
     */
    private volatile List<PoolEntry> pool;

    public SpiderPool(AppContext context) {
        this.context = context;
    }

    public void clearPool() {
        // Afterwards isPoolLoaded is false and loadPool returns null until the next savePool.
        pool = null;
    }

    public boolean isPoolLoaded() {
        return pool != null;
    }

    public List<PoolEntry> loadPool() {
        List<PoolEntry> entries = pool;
        // A copy, so callers cannot change the shared list. Null means not loaded, which differs
        // from an empty pool.
        return entries == null ? null : new ArrayList<PoolEntry>(entries);
    }

    public void savePool(List<PoolEntry> entries) {
        // Copied so that later changes to the caller's list do not reach the pool. A null list
        // throws NullPointerException.
        pool = new ArrayList<PoolEntry>(entries);
    }

    /** The tasks buffered in the local queues. */
    public int getPendingCount() {
        TaskQueueConfig config = context.getTaskConfig();
        int count = 0;
        // Summed queue by queue without a lock, so the total is not a snapshot taken at one
        // moment.
        for (QueueDefinition entry : config.getQueues().values()) {
            count += config.getStoreByName(entry.getQueueName()).getPendingCount(entry);
        }
        return count;
    }

    /** The tasks that the queues' threads run now. */
    public int getRunningCount() {
        int count = 0;
        for (QueueDefinition entry : context.getTaskConfig().getQueues().values()) {
            count += ThreadPoolManager.getInstance().getActiveCount(entry);
        }
        return count;
    }
}
