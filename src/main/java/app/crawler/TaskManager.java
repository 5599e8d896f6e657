/*
 * Runs each queue definition as a repeating TaskRunnable on a shared two-thread scheduler, keyed
 * by the definition's key. startTask schedules the first run after one second and then repeats
 * every interval seconds, and it replaces an entry only once that entry is done or cancelled.
 * cancelTask stops and forgets a key, and getTaskState reports whether its schedule is live. The
 * map and executor are static, while getInstance lazily makes one instance whose monitor guards
 * changes to the map.
 */
package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TaskManager {

    private static volatile Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private static volatile ScheduledExecutorService executor = new MonitoredScheduledExecutor(2);

    private static volatile TaskManager instance;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        // Double-checked locking; instance is volatile, so another thread never sees a half-built
        // object.
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    // 1 while the task is scheduled and still running, 0 otherwise
    public int getTaskState(QueueDefinition entry) {
        ScheduledFuture<?> task = tasks.get(entry.getKey());
        // A cancelled future also reports isDone, so both checks give 0 after cancelTask.
        if (task == null || task.isDone() || task.isCancelled()) {
            return 0;
        }
        return 1;
    }

    public boolean startTask(QueueDefinition entry, TaskQueueConfig config) {
        ScheduledFuture<?> task = tasks.get(entry.getKey());
        // The unlocked check is only a fast path. The key is checked again under the lock, so two
        // callers that race cannot both schedule the same key.
        if (task == null || task.isDone() || task.isCancelled()) {
            synchronized (this) {
                if (!tasks.containsKey(entry.getKey()) ||
                        tasks.get(entry.getKey()).isDone() ||
                        tasks.get(entry.getKey()).isCancelled()) {
                    // Fails with IllegalArgumentException for an interval of zero or less. If a
                    // run throws, later runs are suppressed and the future becomes done, so
                    // startTask can then schedule again.
                    ScheduledFuture future = executor.scheduleAtFixedRate(
                            new TaskRunnable(entry, config), 1, entry.getInterval(), TimeUnit.SECONDS);
                    tasks.put(entry.getKey(), future);
                    AppLogger.info("Task queue '" + entry.getKey() + "' started.");
                    return true;
                }
            }
        }
        return false;
    }

    public void cancelTask(String key) {
        // An unknown key does nothing. cancel(true) may interrupt a run that is in progress.
        if (tasks.containsKey(key)) {
            synchronized (this) {
                if (tasks.containsKey(key)) {
                    tasks.remove(key).cancel(true);
                }
            }
        }
    }

}
