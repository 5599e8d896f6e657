package app.crawler;

import java.util.Map;

/**
 * The settings and state of the task queues (implemented by {@link TaskQueueManager2}).
 */
public interface TaskQueueConfig {

    /** The queue definitions by queue name. */
    Map<String, CacheEntry> getCache();

    /** 1 when the task of the id may run now in the queue. */
    int tryAcquire(String queueName, Long id);

    /** The state of the task of the id in the queue. */
    int getStatus(String queueName, Long id);
}
