package app.crawler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;

import com.google.appengine.tools.development.LocalServerEnvironment;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.google.apphosting.api.ApiProxy;

/**
 * The host's task queues run locally: App Engine's local task queue (appengine-testing) with the queues of
 * queue.xml, delivering each task by HTTP to this program on 127.0.0.1 at the given port. Any thread may enqueue.
 */
public final class LocalTaskQueueService {

    private static LocalServiceTestHelper helper;

    private static int currentPort;

    /**
     * Volatile because other threads read it through the environment factory set in start.
     */
    private static volatile ApiProxy.Environment environment;

    private LocalTaskQueueService() {
    }

    /**
     * Starting again on the running port does nothing. Any other port tears down the running
     * helper and builds a new one.
     */
    public static synchronized void start(final int port) {
        if (helper != null && currentPort == port) {
            return;
        }
        stop();
        // Auto execution stays on, so enqueued tasks are delivered by HTTP without being run by
        // hand.
        LocalTaskQueueTestConfig config = new LocalTaskQueueTestConfig().setDisableAutoTaskExecution(false)
                .setQueueXmlPath(copyQueueXml());
        helper = new LocalServiceTestHelper(config) {
            @Override
            protected LocalServerEnvironment newLocalServerEnvironment() {
                return new LocalServer(port);
            }
        };
        // setUp sets the JVM default time zone to the helper's. Passing the current default leaves
        // it unchanged.
        helper.setTimeZone(TimeZone.getDefault());
        helper.setUp();
        currentPort = port;
        // setUp binds the API environment to the calling thread only. Keeping it here lets other
        // threads enqueue through the factory below.
        environment = ApiProxy.getCurrentEnvironment();
        // The factory is installed only once. A later start only replaces environment, which the
        // lambda reads on every call.
        if (ApiProxy.getEnvironmentFactory() == null) {
            ApiProxy.setEnvironmentFactory(() -> environment);
        }
    }

    /**
     * Does nothing when not started. currentPort is kept; the null helper is what makes the next
     * start rebuild.
     */
    public static synchronized void stop() {
        if (helper != null) {
            helper.tearDown();
            helper = null;
        }
    }

    /**
     * The config takes a file path, so the classpath resource is copied to a temp file that is
     * deleted when the JVM exits.
     */
    private static String copyQueueXml() {
        try (InputStream in = LocalTaskQueueService.class.getResourceAsStream("/queue.xml")) {
            File file = File.createTempFile("queue", ".xml");
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getPath();
        } catch (IOException e) {
            throw new DataException(e);
        }
    }

    /** This program as the local task queue sees it. */
    private static final class LocalServer implements LocalServerEnvironment {

        private final int port;

        LocalServer(int port) {
            this.port = port;
        }

        /**
         * The working directory serves as the app directory.
         */
        @Override
        public File getAppDir() {
            return new File(".");
        }

        @Override
        public String getAddress() {
            return "127.0.0.1";
        }

        @Override
        public String getHostName() {
            return "127.0.0.1";
        }

        @Override
        public int getPort() {
            return port;
        }

        /**
         * Returns at once; there is nothing to wait for.
         */
        @Override
        public void waitForServerToStart() {
        }

        /**
         * No API deadlines and no simulated latencies are applied to local calls.
         */
        @Override
        public boolean enforceApiDeadlines() {
            return false;
        }

        @Override
        public boolean simulateProductionLatencies() {
            return false;
        }
    }
}
