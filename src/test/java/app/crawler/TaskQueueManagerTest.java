package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.LongStream;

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

    TaskQueueManager manager() {
        return new TaskQueueManager(config, store);
    }

    QueueDefinition entry(String name) {
        // Registered in the config's queue map so the manager can find the queue by name.
        QueueDefinition entry = new QueueDefinition(name, null, "1/s", "1");
        config.getQueues().put(name, entry);
        return entry;
    }

    static Task task(long id) {
        return new Task(RequestParams.builder().setKey("TEST").setId(id).build());
    }

    static void assertLeasedInOrder(TaskQueueManager manager, QueueDefinition entry, long... ids) {
        for (long id : ids) {
            assertEquals(Long.valueOf(id), manager.leaseTask(entry).getMessage().getId());
        }
        assertNull(manager.leaseTask(entry));
    }

    @Test
    void fullBufferGoesToTheStoreAndTasksAreLeasedInOrder() {
        QueueDefinition entry = entry("rules-full");
        TaskQueueManager manager = manager();
        Integer old = config.getMaxSize();
        // With a buffer of two, five tasks overflow, and the overflow goes to the store under the
        // queue's name. The old size is restored before the asserts.
        config.setMaxSize(2);
        try {
            for (long id = 1; id <= 5; id++) {
                manager.addTask(entry, task(id));
            }
        } finally {
            config.setMaxSize(old);
        }
        assertEquals(3, manager.getPendingCount(entry));
        assertTrue(store.existsByKey("rules-full"));
        assertLeasedInOrder(manager, entry, 1, 2, 3, 4, 5);
        // Leasing every task drains the stored part too, which removes the key.
        assertFalse(store.existsByKey("rules-full"));
    }

    @Test
    void shutdownStoresTheBuffersForTheNextStart() {
        QueueDefinition entry = entry("rules-flush");
        TaskQueueManager manager = manager();
        manager.addTask(entry, task(1));
        manager.addTask(entry, task(2));
        // Before shutdown the two tasks are held only in memory.
        assertFalse(store.existsByKey("rules-flush"));
        manager.shutdown();
        assertTrue(store.existsByKey("rules-flush"));

        TaskQueueManager next = manager();
        next.loadQueue("rules-flush");
        assertLeasedInOrder(next, entry, 1, 2);
    }

    /** A program that ends its JVM while a message runs, stopped at the exit as Jetty stops it. */
    public static void main(String[] args) throws Exception {
        // The hook calls contextDestroyed at exit, as Jetty does when it stops the webapp.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ConfigFactory.getInstance().contextDestroyed(null)));
        if (args.length > 0) {
            pool("stop".equals(args[0]));
        }
        MessageQueue queue = ConfigFactory.getInstance().getAppContext().getMessageQueue();
        CountDownLatch running = new CountDownLatch(1);
        queue.register("TEST", new MessageQueueTest.Recorder(null) {
            @Override
            public void execute(CrawlerInfo info) {
                running.countDown();
                // Parks one second so the exit comes while this message runs. It then submits task
                // 2, which the stop has to store.
                LockSupport.parkNanos(1000000000L);
                queue.submit(task(2).getMessage());
            }
        });
        queue.submit(task(1).getMessage());
        // Exits as soon as the first message has started.
        running.await();
        System.exit(0);
    }

    /**
     * Messages that note their ids in ran.txt: at the stop twelve are sent, each parks a second on the pool of three,
     * and the JVM ends as the first runs; at the start the stored ones run, and the JVM ends when all twelve have.
     */
    static void pool(boolean stop) throws Exception {
        AppContext ctx = ConfigFactory.getInstance().getAppContext();
        Path ran = Path.of(System.getProperty("crawler.data"), "ran.txt");
        // At the stop the JVM exits once the first message runs. At the start it waits for the ids
        // not yet in ran.txt, e.g. 3 recorded means waiting for 9.
        CountDownLatch running = new CountDownLatch(stop ? 1 : 12 - Files.readAllLines(ran).size());
        ctx.getMessageQueue().register("TEST", new MessageQueueTest.Recorder(null) {
            @Override
            public void execute(CrawlerInfo info) {
                // Pool threads append to one file, so the writes are serialized to keep lines
                // whole.
                synchronized (running) {
                    try {
                        Files.writeString(ran, info.getId() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                running.countDown();
                if (stop) {
                    LockSupport.parkNanos(1000000000L);
                }
            }
        });
        // A short shutdown timeout, so the messages still waiting are stored rather than run.
        ctx.getSystemConfig().setProperty("queue.shutdown.timeout", "1");
        if (stop) {
            for (long id = 1; id <= 12; id++) {
                ctx.getMessageQueue().submit(task(id).getMessage());
            }
        } else {
            // At the start the stored messages are loaded back into the queues.
            ctx.getTaskConfig().getPrimaryStore().reloadAll();
        }
        // At most thirty seconds, so the process ends even if some message never runs.
        running.await(30, TimeUnit.SECONDS);
        System.exit(0);
    }

    static void run(Path data, String... args) throws Exception {
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dcrawler.data=" + data, TaskQueueManagerTest.class.getName()));
        command.addAll(List.of(args));
        // Each run must exit with status 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    void aStopStoresTheMessagesWaitingInThePoolAndTheStartRunsEachOnce(@TempDir Path data) throws Exception {
        run(data, "stop");
        run(data, "start");
        List<Long> ran = new ArrayList<Long>();
        for (String id : Files.readAllLines(data.resolve("ran.txt"))) {
            ran.add(Long.valueOf(id));
        }
        Collections.sort(ran);
        // Across both runs every id from 1 to 12 ran exactly once.
        assertEquals(LongStream.rangeClosed(1, 12).boxed().toList(), ran);
    }

    @Test
    void theStopAtAJvmExitLetsARunningMessageEndAndStoresWhatItSends(@TempDir Path data) throws Exception {
        run(data);
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + data + "/crawler", "sa", "")) {
            // The one stored row is task 2, sent by the message that was running when the stop
            // came.
            ResultSet rows = c.createStatement().executeQuery("select count(*) from QUEUETASKTABLE");
            rows.next();
            assertEquals(1, rows.getInt(1));
        }
    }
}
