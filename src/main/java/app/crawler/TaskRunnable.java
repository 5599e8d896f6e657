package app.crawler;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * One run of a queue: leases its tasks in order and hands each to the queue's thread pool, which dispatches the
 * task's message.
 */
public class TaskRunnable implements Runnable {

    private final CacheEntry entry;

    private final TaskQueueConfig config;

    public TaskRunnable(CacheEntry entry, TaskQueueConfig config) {
        this.entry = entry;
        this.config = config;
    }

    @Override
    public void run() {
        TaskQueueManager manager = config.getStoreByName(entry.getQueueName());
        ThreadPoolExecutor pool = ThreadPoolManager.getInstance().getExecutor(entry);
        Task task;
        while ((task = manager.leaseTask(entry)) != null) {
            final CrawlerInfo message = task.getMessage();
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        config.getQueueConfig().dispatch(message);
                    } catch (RuntimeException e) {
                        ErrorLogger.logError(e);
                    }
                }
            });
        }
    }
}
