package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The remote task-queue client calls API002 over Hessian on a peer: this program's RemoteServlet on another port,
 * whose API002 is a recording stand-in.
 */
class RemoteTaskQueueTest {

    /**
     * Synchronized because Jetty's threads append while the test thread reads.
     */
    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    static Server server;

    static String address;

    /** The peer's task-queue service. */
    public static class Peer implements RemoteTaskQueueApi {
        @Override
        public String getServiceVersion() {
            return "1";
        }

        @Override
        public Map<String, String> exchangeHeaders(Map<String, String> cookies) {
            return cookies;
        }

        @Override
        public Map<String, String> fetchQueueInfo(Long deadlineMillis, String queueName, String namespace) {
            return Collections.singletonMap("name", queueName);
        }

        @Override
        public Boolean pushTask(String token, String payload) {
            CALLS.add("push " + token + " " + payload);
            return true;
        }

        @Override
        public Boolean deleteTask(String tag, String encoded) {
            CALLS.add("delete " + tag + " " + encoded);
            return true;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The peer's servlet finds API002 in the context's service map. Peer is put there before
        // Jetty starts.
        ConfigFactory.getInstance().getAppContext().getServiceMap().put("API002", new Peer());
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(RemoteServlet.class, "/_ah/remote/*");
        server = LocalSite.jetty(handler);
        address = LocalSite.address(server, 0) + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // Removed so later tests do not meet this service under API002.
        ConfigFactory.getInstance().getAppContext().getServiceMap().remove("API002");
    }

    @Test
    void callsReachThePeersTaskQueue() {
        RemoteTaskQueue queue = new RemoteTaskQueue(Proxy.NO_PROXY, address);
        assertEquals("1", queue.getServiceVersion());
        assertEquals("default", queue.fetchQueueInfo(1000L, "default", null).get("name"));
        assertTrue(queue.pushTask("token", "payload"));
        assertTrue(queue.deleteTask("tag", "encoded"));
        // CALLS is never cleared, so the exact list holds only while no other test here pushes or
        // deletes.
        assertEquals(List.of("push token payload", "delete tag encoded"), CALLS);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void thePeerReadsNoObjectOfATypeThatItsServicesDoNotTake() {
        // The raw casts let a CrawlConfig travel in a map typed for strings.
        Map<String, Object> cookies = new HashMap<String, Object>();
        cookies.put("form", new CrawlConfig());
        Map back = new RemoteTaskQueue(Proxy.NO_PROXY, address).exchangeHeaders((Map) cookies);
        // Peer returns the map it received, so a CrawlConfig here would mean the peer had built
        // one from the call.
        assertFalse(back.get("form") instanceof CrawlConfig);
    }
}
