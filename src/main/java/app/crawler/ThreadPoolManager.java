/*
 * Keeps one ThreadPoolExecutor per queue key in a static map, built lazily by getExecutor. A pool
 * is rebuilt when it is missing or shut down. The queue-size and active-count queries go through
 * getExecutor, so querying a stopped pool creates a fresh one. shutdownAll gives every pool one
 * shared deadline to finish, then stops them and hands each queued task that never started to its
 * store method.
 */
package app.crawler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolManager {

    private static Map<String, ExecutorService> pools = new ConcurrentHashMap<String, ExecutorService>();

    private static volatile ThreadPoolManager instance;

    private ThreadPoolManager() {
        // Intentionally empty
    }

    /**
     * The instance field is volatile, so a thread passing the unsynchronized check sees a fully
     * constructed object.
     */
    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    public int getQueueSize(QueueDefinition entry) {
        ThreadPoolExecutor executor = getExecutor(entry);
        return executor.getQueue().size();
    }

    public int getActiveCount(QueueDefinition entry) {
        ThreadPoolExecutor executor = getExecutor(entry);
        return executor.getActiveCount();
    }

    public void shutdownPool(String key) {
        if (pools.containsKey(key)
                && !pools.get(key).isShutdown() && !pools.get(key).isTerminated()) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) pools.get(key);
            executor.shutdownNow();
        }
    }

    /**
     * Stops the pools: the messages they hold run for up to the given seconds (the tasks that they queue go to the
     * store), then the pools stop what still runs and the tasks that have not started go to the store.
     */
    public void shutdownAll(int timeoutSeconds) {
        // One deadline covers all pools, so later pools wait only for the time left; a
        // non-positive remainder makes awaitTermination return at once.
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        List<ExecutorService> all = new ArrayList<ExecutorService>(pools.values());
        for (ExecutorService pool : all) {
            pool.shutdown();
        }
        try {
            for (ExecutorService pool : all) {
                pool.awaitTermination(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (ExecutorService pool : all) {
            // shutdownNow returns the tasks that never started. Each is cast to
            // TaskRunnable.Dispatch, so any other Runnable submitted would throw
            // ClassCastException here.
            for (Runnable waiting : pool.shutdownNow()) {
                ((TaskRunnable.Dispatch) waiting).store();
            }
        }
    }

    public ThreadPoolExecutor getExecutor(QueueDefinition entry) {
        String key = entry.getKey();
        if (!pools.containsKey(key)
                || pools.get(key).isShutdown() || pools.get(key).isTerminated()) {
            synchronized (this) {
                // The check is repeated under the lock so that two threads racing past the first
                // check do not both build a pool.
                if (!pools.containsKey(key)
                        || pools.get(key).isShutdown() || pools.get(key).isTerminated()) {
                    int maxPoolSize = entry.getPoolSize();
                    // For example, pool size 10 gives 6 core threads and 10 at most. With an
                    // unbounded LinkedBlockingQueue, threads beyond the core count are never
                    // started, so extra tasks wait in the queue. A pool size of 1 or less puts
                    // core above max, and the constructor throws IllegalArgumentException.
                    int corePoolSize = maxPoolSize / 2 + 1;
                    int keepAliveSeconds = 60;
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                            keepAliveSeconds, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>()
                    );
                    pools.put(key, executor);
                }
            }
        }
        return (ThreadPoolExecutor) pools.get(key);
    }

}
