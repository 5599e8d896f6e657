package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the local task queues: a full buffer goes on to the store, tasks are leased in the order they were
 * added, and shutdown writes the buffers to the store, from where a new manager loads them; the program's stop at
 * a JVM exit lets a running message end and stores the messages it sends.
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

    /** A program that ends its JVM while a message runs, stopped at the exit as Jetty stops it. */
    public static void main(String[] args) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ConfigFactory.getInstance().contextDestroyed(null)));
        MessageQueue queue = ConfigFactory.getInstance().getAppContext().getMessageQueue();
        CountDownLatch running = new CountDownLatch(1);
        queue.register("TEST", new MessageQueueTest.Recorder(null) {
            @Override
            public void execute(CrawlerInfo info) {
                running.countDown();
                LockSupport.parkNanos(1000000000L);
                queue.submit(task(2).getMessage());
            }
        });
        queue.submit(task(1).getMessage());
        running.await();
        System.exit(0);
    }

    @Test
    void theStopAtAJvmExitLetsARunningMessageEndAndStoresWhatItSends(@TempDir Path data) throws Exception {
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dcrawler.data=" + data, getClass().getName()).inheritIO().start();
        assertEquals(0, program.waitFor());
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + data + "/crawler", "sa", "")) {
            ResultSet rows = c.createStatement().executeQuery("select count(*) from QUEUETASKTABLE");
            rows.next();
            assertEquals(1, rows.getInt(1));
        }
    }
}
