package app.crawler;

import java.util.Map;

/**
 * The task queues: the App Engine queues that tasks are added to, the queue definitions, and the local buffered
 * queues ({@link TaskQueueManager}) whose runners dispatch to {@link #getMessageQueue()}.
 */
public interface TaskQueueConfig {

    MessageQueue getMessageQueue();

    void setMessageQueue(MessageQueue messageQueue);

    /**
     * Adds the task to the App Engine queue named by the task, with no body.
     */
    void enqueue(AppEngineTask task);

    /**
     * Adds the task with the payload as its body, in the default charset.
     */
    void enqueueWithBody(AppEngineTask task, byte[] payload);

    void addTask(AppEngineTask task, byte[] payload, String charset);

    void purgeQueue(AppEngineTask task);

    Map<String, QueueDefinition> getQueues();

    void reset();

    void configure(String queueName, String name, Integer maxSize, Integer maxSizePolicy, Integer slot,
            Integer interval, Integer delay);

    int countOf(QueueDefinition entry);

    /**
     * Which local queue manager buffers the tasks of the queue of that name.
     */
    TaskQueueManager getStoreByName(String name);

    TaskQueueManager getPrimaryStore();

    TaskQueueManager getSecondaryStore();

    Integer getMaxSize();

    void setMaxSize(Integer maxSize);

    boolean isBlocked(String guid, Long id);

    boolean isDuplicate(String guid, Long id);

    int getPriority(String queueName, Long siteId);

    void touch(Long siteId);

    int getMaxRetries();

    void setMaxRetries(int maxRetries);

    boolean isLocked(String queueName, Long siteId);

    long getDelayOf(Long siteId);

    boolean isExpired(Long siteId);

    boolean isIdle();

    /** 1 when the task of the id may run now in the queue. */
    int tryAcquire(String queueName, Long id);

    /** The state of the task of the id in the queue. */
    int getStatus(String queueName, Long id);
}
