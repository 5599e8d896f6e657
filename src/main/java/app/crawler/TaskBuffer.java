package app.crawler;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The in-memory tasks of one queue, and whether its store holds more of them.
 */
public class TaskBuffer {

    private final Queue<Task> tasks = new ConcurrentLinkedQueue<Task>();

    /**
     * Volatile so that a runner thread sees at once what a fetch or a push set.
     */
    private volatile boolean loaded;

    private volatile long lastFetchTime;

    private String category;

    public Task poll() {
        return tasks.poll();
    }

    public void push(Task task) {
        tasks.add(task);
    }

    public void addAll(List<Task> list) {
        tasks.addAll(list);
    }

    public int size() {
        return tasks.size();
    }

    /** Marks that the store holds tasks of this queue. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * True while the store may still hold tasks; the flag is the only thing checked, and the time
     * of the last fetch is not.
     */
    public boolean canFetch() {
        return loaded;
    }

    public long getLastFetchTime() {
        return lastFetchTime;
    }

    /**
     * Sets the flag and the time together, so the caller records each fetch whether or not it
     * found tasks.
     */
    public void markFetchAttempt(boolean loaded, long fetchTime) {
        this.loaded = loaded;
        this.lastFetchTime = fetchTime;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The partition is the category set above.
     */
    public String getPartition() {
        return category;
    }
}
