package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The App Engine queues of TaskQueueConfigImpl on the local task queue: a task arrives as an HTTP POST at the
 * program's port (here a small receiver on 127.0.0.1), and purge empties a queue.
 */
class TaskQueueConfigImplTest {

    /**
     * Room for ten posts. add throws if more arrive before being read.
     */
    static final BlockingQueue<String> POSTS = new ArrayBlockingQueue<String>(10);

    static LocalSite receiver;

    final TaskQueueConfig config = ConfigFactory.getInstance().getAppContext().getTaskConfig();

    @BeforeAll
    static void start() throws Exception {
        receiver = new LocalSite().handle("/", exchange -> {
            // Method, URI, X-Site header and body are joined into one line and compared as a
            // whole.
            POSTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Site") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            LocalSite.send(exchange, 200, "text/plain", new byte[0]);
        });
        // The local task queue delivers its tasks to the receiver's port.
        LocalTaskQueueService.start(receiver.port());
    }

    @AfterAll
    static void stop() {
        LocalTaskQueueService.stop();
        receiver.stop();
    }

    @Test
    void taskArrivesAsHttpPost() throws Exception {
        Thread other = new Thread(() -> config.enqueueWithBody(new AppEngineTask("default", "/api/task/save", HttpMethod.POST,
                Collections.singletonMap("X-Site", "7")), "siteId=7".getBytes(StandardCharsets.UTF_8)));
        other.start();
        other.join();
        // Delivery is asynchronous, so this waits up to twenty seconds.
        assertEquals("POST /api/task/save 7 siteId=7", POSTS.poll(20, TimeUnit.SECONDS));
    }

    @Test
    void purgeEmptiesTheQueue() {
        // Pull tasks wait to be leased and are never posted, so the count stays at two until the
        // purge.
        AppEngineTask pull = new AppEngineTask("pull", null, HttpMethod.PULL, null);
        config.enqueue(pull);
        config.enqueue(pull);
        assertEquals(2, LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get("pull").getCountTasks());
        config.purgeQueue(pull);
        assertEquals(0, LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get("pull").getCountTasks());
    }
}
