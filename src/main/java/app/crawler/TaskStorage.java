package app.crawler;

import java.util.List;

/**
 * The persistent store behind the buffers of {@link TaskQueueManager}.
 */
public interface TaskStorage {

    /**
     * Adds one task under the key and queue name.
     */
    void enqueue(String queueKey, String queueName, Task queueTask);

    void enqueueAll(String queueKey, String queueName, List<Task> queueTasks);

    boolean existsByKey(String key);

    /**
     * Takes up to fetchCount tasks and leases them for leaseDuration.
     */
    List<Task> dequeue(String key, String queueName, int fetchCount, long leaseDuration);

    boolean getPaused();

    void setPaused(boolean paused);

    boolean isReady();

    /** Whether every task goes straight to the store, past the buffers. */
    default boolean shouldBypassCache() {
        return false;
    }

    /**
     * Does nothing unless a store overrides it.
     */
    default void close() {
    }
}
