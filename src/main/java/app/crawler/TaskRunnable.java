package app.crawler;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * One run of a queue: leases its tasks in order and hands each to the queue's thread pool, which dispatches the
 * task's message. It leases only while fewer tasks wait in the pool than the pool's size (the queue's
 * max-concurrent-requests), so that the others wait in the queue's buffer, which a stop stores.
 */
public class TaskRunnable implements Runnable {

    private final QueueDefinition entry;

    private final TaskQueueConfig config;

    public TaskRunnable(QueueDefinition entry, TaskQueueConfig config) {
        this.entry = entry;
        this.config = config;
    }

    @Override
    public void run() {
        // Any queue name gives the same manager here, because getStoreByName ignores the name.
        TaskQueueManager manager = config.getStoreByName(entry.getQueueName());
        ThreadPoolExecutor pool = ThreadPoolManager.getInstance().getExecutor(entry);
        Task task;
        // The size check comes before the lease. In the other order a task would be leased once
        // the pool is full and then not handed to the pool.
        while (ThreadPoolManager.getInstance().getQueueSize(entry) < pool.getMaximumPoolSize()
                && (task = manager.leaseTask(entry)) != null) {
            pool.execute(new Dispatch(task));
        }
    }

    /** A leased task in the pool; a stop stores it again when it has not started. */
    final class Dispatch implements Runnable {

        private final Task task;

        Dispatch(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            // A failing message is logged, so the pool thread goes on and later tasks still run.
            // Errors that are not RuntimeExceptions are not caught.
            try {
                config.getMessageQueue().dispatch(task.getMessage());
            } catch (RuntimeException e) {
                ErrorLogger.logError(e);
            }
        }

        /**
         * Puts the task back in the store, with the queue name as the key and the category as the
         * queue name.
         */
        void store() {
            config.getStoreByName(entry.getQueueName()).getStorage().enqueue(entry.getQueueName(),
                    entry.getCategory(), task);
        }
    }
}
