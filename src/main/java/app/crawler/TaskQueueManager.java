package app.crawler;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caching layer for tasks
 */
public class TaskQueueManager {
    // Queue name, queue state
    private Map<String, TaskBuffer> queueStates = new ConcurrentHashMap<String, TaskBuffer>();
    private int cacheLimit = 100;
    private boolean bypassCache = false;
    private int batchSize = 10;

    private TaskQueueConfig config;
    private TaskStorage storage;
    private boolean shuttingDown = false;

    private Interner<String> interner = Interners.newWeakInterner();

    public TaskQueueManager(TaskQueueConfig config, TaskStorage storage) {
        this.config = config;
        this.storage = storage;
        this.cacheLimit = config.getMaxSize();
        if (cacheLimit < 0) {
            cacheLimit = 0;
        }
        bypassCache = storage.shouldBypassCache();
    }

    public void reloadAll() {
        Map<String, QueueDefinition> queues = config.getQueues();
        for (String queueName: queues.keySet()) {
            QueueDefinition entry = queues.get(queueName);
            List<Task> tasks = storage.dequeue(entry.getQueueName(), entry.getCategory(), batchSize, -1L);
            if (tasks != null && !tasks.isEmpty()) {
                storeTasks(entry, tasks);
            }
        }
    }

    public boolean loadQueue(String queueName) {
        QueueDefinition entry = config.getQueues().get(queueName);
        boolean result = false;
        List<Task> tasks = storage.dequeue(entry.getQueueName(), entry.getCategory(), batchSize, -1L);
        if (tasks!=null && !tasks.isEmpty()) {
            result = storeTasks(entry, tasks);
        }
        return result;
    }

    public void shutdown() {
        shuttingDown = true;
        LogUtil.info("Shutting down task queue.");
        if (queueStates != null && !queueStates.isEmpty()) {
            for (String queueName: queueStates.keySet()) {
                flushQueue(queueName);
            }
            storage.close();
        }
    }

    // Takes all items out of the list-based queue and store them in the datastore
    public void flushQueue(String queueName) {
        QueueDefinition entry = config.getQueues().get(queueName);
        if (entry == null) {
            return;
        }
        synchronized (interner.intern(queueName)) {
            TaskBuffer buffer = queueStates.get(queueName);
            TaskManager.getInstance().cancelTask(queueName);
            if (buffer != null) {
                while (!entry.isTransient()) {
                    Task task = buffer.poll();
                    if (task == null) {
                        break;
                    }
                    storage.enqueue(queueName, buffer.getPartition(), task);
                    buffer.setLoaded(true);
                }
            }
        }
    }

    public Task leaseTask(QueueDefinition entry) {
        if (shuttingDown || entry.isTransient()) {
            return null;
        }
        String queueName = entry.getQueueName();
        Task task = null;
        synchronized (interner.intern(queueName)) {
            TaskBuffer buffer = queueStates.get(queueName);
            if (buffer != null) {
                task = buffer.poll();
                if (task == null && (bypassCache || buffer.canFetch())) {
                    task = buffer.poll();
                    if (task == null) {
                        List<Task> tasks = storage.dequeue(queueName, entry.getCategory(), batchSize, 1000L);
                        if (tasks != null && !tasks.isEmpty()) {
                            buffer.addAll(tasks);
                            task = buffer.poll();
                        } else {
                            buffer.markFetchAttempt(false, buffer.getLastFetchTime());
                        }
                    }
                }
            }
        }
        return task;
    }

    public TaskBuffer addTask(QueueDefinition entry, Task task) {
        String queueName = entry.getQueueName();
        TaskBuffer buffer = getOrCreateBuffer(entry);

        synchronized (interner.intern(queueName)) {
            cacheLimit = Math.max(config.getMaxSize(), 0);
            if (shuttingDown || entry.isTransient() || bypassCache || cacheLimit == 0 ||
                    buffer.size() > cacheLimit) {
                storage.enqueue(entry.getQueueName(), entry.getCategory(), task);
                // mark as loaded so no more checks against backing store
                buffer.setLoaded(true);
            } else {
                 buffer.push(task);
            }
            // kick off a new task unless the entry is transient
            if (!entry.isTransient()) {
                TaskManager.getInstance().startTask(entry, config);
            }
        }

        return buffer;
    }

    private boolean storeTasks(QueueDefinition entry, List<Task> tasks) {
        String queueName = entry.getQueueName();
        TaskBuffer buffer = getOrCreateBuffer(entry);

        boolean result = false;
        synchronized (interner.intern(queueName)) {
            cacheLimit = Math.max(config.getMaxSize(), 0);
            if (shuttingDown || entry.isTransient() || bypassCache || cacheLimit == 0 ||
                    buffer.size() > cacheLimit) {
                storage.enqueueAll(entry.getQueueName(), entry.getCategory(), tasks);
                // mark as loaded so no more checks against backing store
                buffer.setLoaded(true);
            } else {
                buffer.addAll(tasks);
            }

            // kick off a new task unless the entry is transient
            if (!entry.isTransient()) {
                result = TaskManager.getInstance().startTask(entry, config);
            }
        }
        return result;
    }

    public int getPendingCount(QueueDefinition entry) {
        TaskBuffer buffer = getOrCreateBuffer(entry);
        if (buffer != null) {
            return buffer.size();
        }
        return 0;
    }

    private TaskBuffer getOrCreateBuffer(QueueDefinition entry) {
        if (! queueStates.containsKey(entry.getQueueName())) {
            synchronized (this) {
                if (! queueStates.containsKey(entry.getQueueName())) {
                    TaskBuffer buffer = new TaskBuffer();
                    if (storage.existsByKey(entry.getQueueName())) {
                        buffer.setLoaded(true);
                    }
                    buffer.setCategory(entry.getCategory());
                    queueStates.put(entry.getQueueName(), buffer);
                }
            }
        }
        return queueStates.get(entry.getQueueName());
    }

    public TaskStorage getStorage() {
        return storage;
    }
}
