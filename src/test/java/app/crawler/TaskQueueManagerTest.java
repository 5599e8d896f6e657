package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules of the local task queues: a full buffer goes on to the store, tasks are leased in the order they were
 * added, and shutdown writes the buffers to the store, from where a new manager loads them.
 */
class TaskQueueManagerTest {

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    final TaskQueueConfig config = ctx.getTaskConfig();

    final QueueTaskStore store = new QueueTaskStore(ctx);

    TaskQueueManager manager(int maxSize) {
        Integer old = config.getMaxSize();
        config.setMaxSize(maxSize);
        try {
            return new TaskQueueManager(config, store);
        } finally {
            config.setMaxSize(old);
        }
    }

    CacheEntry entry(String name) {
        CacheEntry entry = new CacheEntry(name, null, "1/s", "1");
        config.getCache().put(name, entry);
        return entry;
    }

    static Task task(long id) {
        return new Task(RequestParams.builder().setKey("TEST").setId(id).build());
    }

    static void assertLeasedInOrder(TaskQueueManager manager, CacheEntry entry, long... ids) {
        for (long id : ids) {
            assertEquals(Long.valueOf(id), manager.leaseTask(entry).getMessage().getId());
        }
        assertNull(manager.leaseTask(entry));
    }

    @Test
    void fullBufferGoesToTheStoreAndTasksAreLeasedInOrder() {
        CacheEntry entry = entry("rules-full");
        TaskQueueManager manager = manager(2);
        for (long id = 1; id <= 5; id++) {
            manager.addTask(entry, task(id));
        }
        assertEquals(3, manager.getPendingCount(entry));
        assertTrue(store.existsByKey("rules-full"));
        assertLeasedInOrder(manager, entry, 1, 2, 3, 4, 5);
        assertFalse(store.existsByKey("rules-full"));
    }

    @Test
    void shutdownStoresTheBuffersForTheNextStart() {
        CacheEntry entry = entry("rules-flush");
        TaskQueueManager manager = manager(100);
        manager.addTask(entry, task(1));
        manager.addTask(entry, task(2));
        assertFalse(store.existsByKey("rules-flush"));
        manager.shutdown();
        assertTrue(store.existsByKey("rules-flush"));

        TaskQueueManager next = manager(100);
        next.loadQueue("rules-flush");
        assertLeasedInOrder(next, entry, 1, 2);
    }
}
