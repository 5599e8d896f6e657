/*
 * Sends crawler tasks to App Engine task queues and holds queue settings. The first instance built
 * loads queue definitions from the stream into a static map. The constructor then creates a
 * message queue and two TaskQueueManagers over the current and default task stores, which start as
 * the same QueueTaskStore. enqueue, enqueueWithBody and addTask build TaskOptions from the task
 * and add them to the queue the task names. Lock, block, duplicate and idle checks return false
 * here, and reset, configure and touch do nothing. Delay and expiry are delegated to the context's
 * queue manager.
 */
package app.crawler;

import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TaskQueueConfigImpl extends BaseTaskManager implements TaskQueueConfig {

    private AppContext context;
    private MessageQueue messageQueue;

    public TaskQueueConfigImpl(AppContext context, InputStream inputStream) {
        this.context = context;
        // queues is static, so later instances keep the first map and ignore their stream. A null
        // stream gives an empty map.
        if (queues == null) {
            if (inputStream != null) {
                queues = this.loadQueues(inputStream);
            } else {
                queues = new HashMap<String, QueueDefinition>();
            }
        }
        // Both managers are bound to the stores as they are now, so a later setCurrentStore does
        // not rebind primaryStore.
        defaultStore = new QueueTaskStore(context);
        currentStore = defaultStore;
        messageQueue = new MessageQueue(context);
        primaryStore = new TaskQueueManager(this, this.currentStore);
        secondaryStore = new TaskQueueManager(this, this.defaultStore);
    }

    @Override
    public MessageQueue getMessageQueue() {
        return messageQueue;
    }

    @Override
    public void setMessageQueue(MessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    /**
     * Only GET and PULL keep their own method; any other value, including null, becomes POST.
     */
    private TaskOptions.Method toTaskMethod(HttpMethod method) {
        TaskOptions.Method taskMethod = null;
        if (HttpMethod.GET.equals(method)) {
            taskMethod = TaskOptions.Method.GET;
        } else if (HttpMethod.PULL.equals(method)) {
            taskMethod = TaskOptions.Method.PULL;
        } else {
            taskMethod = TaskOptions.Method.POST;
        }
        return taskMethod;
    }

    @Override
    public void enqueue(AppEngineTask task) {
        this.addTask(task, null, null);
    }

    @Override
    public void enqueueWithBody(AppEngineTask task, byte[] payload) {
        this.addTask(task, payload, null);
    }

    @Override
    public void addTask(AppEngineTask task, byte[] payload, String charset) {
        final Queue queue = QueueFactory.getQueue(task.getQueueName());
        final TaskOptions options = TaskOptions.Builder.withMethod(this.toTaskMethod(task.getMethod()));
        // URL and headers are set only when present; otherwise TaskOptions defaults apply.
        if (task.getUrl() != null) {
            options.url(task.getUrl());
        }
        if (task.getHeaders() != null) {
            options.headers(task.getHeaders());
        }
        // A charset is used only together with a payload; a charset without a payload is ignored.
        if (payload != null && charset != null) {
            options.payload(payload, charset);
        } else if (payload != null) {
            options.payload(payload);
        }
        queue.add(options);
    }

    @Override
    public void purgeQueue(AppEngineTask task) {
        final Queue queue = QueueFactory.getQueue(task.getQueueName());
        // Purges every task in the queue the task names, not just this task.
        queue.purge();
    }

    @Override
    public Map<String, QueueDefinition> getQueues() {
        return queues;
    }

    @Override
    public void reset() {

    }

    @Override
    public void configure(String queueName, String name, Integer maxSize, Integer maxSizePolicy, Integer slot,
            Integer interval, Integer delay) {

    }

    @Override
    public int countOf(QueueDefinition entry) {
        return 0;
    }

    @Override
    public TaskQueueManager getStoreByName(String name) {
        // The name is ignored; every lookup gets primaryStore.
        return this.primaryStore;
    }

    private TaskQueueManager primaryStore;

    private TaskQueueManager secondaryStore;

    @Override
    public TaskQueueManager getPrimaryStore() {
        return primaryStore;
    }

    @Override
    public TaskQueueManager getSecondaryStore() {
        return secondaryStore;
    }

    private TaskStorage currentStore;
    private TaskStorage defaultStore;

    public TaskStorage getCurrentStore() {
        return currentStore;
    }

    public void setCurrentStore(TaskStorage currentStore) {
        this.currentStore = currentStore;
    }

    public TaskStorage getDefaultStore() {
        return defaultStore;
    }

    public void setDefaultStore(TaskStorage defaultStore) {
        this.defaultStore = defaultStore;
    }

    /** The buffer limit of a queue: the setting queue.cache.size as it is now. */
    @Override
    public Integer getMaxSize() {
        return context.getSystemConfig().getQueueCacheSize();
    }

    @Override
    public void setMaxSize(Integer maxSize) {
        // Stored as text, so a null maxSize becomes the text null.
        context.getSystemConfig().setProperty("queue.cache.size", String.valueOf(maxSize));
    }

    @Override
    public boolean isBlocked(String guid, Long id) {
        return false;
    }

    @Override
    public boolean isDuplicate(String guid, Long id) {
        return false;
    }

    @Override
    public int getPriority(String queueName, Long siteId) {
        return 1;
    }

    @Override
    public void touch(Long siteId) {
    }

    /**
     * Starts at 15 for each instance until set.
     */
    private int maxRetries = 15;

    @Override
    public int getMaxRetries() {
        return maxRetries;
    }

    @Override
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public boolean isLocked(String queueName, Long siteId) {
        return false;
    }

    @Override
    public long getDelayOf(Long siteId) {
        return context.getQueueManager().getDelayOf(siteId);
    }

    @Override
    public boolean isExpired(Long siteId) {
        return context.getQueueManager().isExpired(siteId);
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public int tryAcquire(String queueName, Long id) {
        // With isLocked as defined here, this yields 1.
        return isLocked(queueName, id) ? 0 : 1;
    }

    @Override
    public int getStatus(String queueName, Long id) {
        // Returns the priority as the status, which is 1 here.
        return getPriority(queueName, id);
    }

    /**
     * Shared by all instances and filled only while it is still null.
     */
    private static Map<String, QueueDefinition> queues;

}
