package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Messages submitted to the context's MessageQueue reach their handler through the local task queue: by action
 * name, a QueryParams to the cleanup runner, and the crawl queue's requests to the crawl side's handler.
 */
class MessageQueueTest {

    /**
     * Shared by all tests and by TwoBatches. With capacity 10, add throws once ten unread messages
     * pile up.
     */
    static final BlockingQueue<CrawlerInfo> RECEIVED = new ArrayBlockingQueue<CrawlerInfo>(10);

    /**
     * Static, so the count adds up over every run of the cleanup in this JVM.
     */
    static final AtomicInteger BATCHES = new AtomicInteger();

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    /** Stands for the crawl side and other handlers: records what it is given. */
    static class Recorder extends AbstractTask {
        final BlockingQueue<CrawlerInfo> seen;

        Recorder(BlockingQueue<CrawlerInfo> seen) {
            this.seen = seen;
        }

        @Override
        public void execute(CrawlerInfo info) {
            seen.add(info);
        }

        @Override
        protected MessageQueue getMessageBus() {
            // The recorder sends nothing on.
            return null;
        }
    }

    /** A cleanup with two batches to delete. */
    static class TwoBatches implements CleanupJob {
        @Override
        public boolean runBatch(int batchSize, Map<String, Object> parameters) {
            // True asks for another batch. Calls 1 and 2 return true and call 3 returns false,
            // which is why the test expects 3.
            return BATCHES.incrementAndGet() < 3;
        }

        @Override
        public void run(Map<String, Object> parameters) {
            RECEIVED.add(new QueryParams());
            assertEquals(7L, parameters.get("siteId"));
        }
    }

    CrawlerInfo next() throws InterruptedException {
        // Handlers run on the queue's own threads, so this waits up to 10 seconds instead of
        // reading at once.
        CrawlerInfo info = RECEIVED.poll(10, TimeUnit.SECONDS);
        assertTrue(info != null, "the message reached no handler");
        return info;
    }

    @Test
    void messageReachesTheHandlerOfItsAction() throws Exception {
        ctx.getMessageQueue().register("TEST_ACTION", new Recorder(RECEIVED));
        // The key is the action name that picks the handler. The URL field carries the query
        // mode's name.
        RequestParams message = RequestParams.builder().setKey("TEST_ACTION").setUrl(QueryMode.DEFAULT.name()).build();
        message.putParam("k", "v");
        ctx.getMessageQueue().submit(message);
        assertEquals("v", ((RequestParams) next()).getParamMap().get("k"));
    }

    @Test
    void queryParamsRunsItsCleanupBatchByBatch() throws Exception {
        QueryParams params = new QueryParams();
        params.putParam("siteId", 7L);
        params.setRowHandler(new TwoBatches());
        ctx.getMessageQueue().submit(params);
        assertTrue(next() instanceof QueryParams);
        assertEquals(3, BATCHES.get());
    }

    @Test
    void crawlQueueHandsRequestsAndSiteCrawlsToTheCrawlSide() throws Exception {
        // register returns the handler it replaces, which the finally block puts back so that
        // later tests reach the real crawl side.
        AbstractTask url = ctx.getMessageQueue().register(ActionType.CRAWL_URL.name(), new Recorder(RECEIVED));
        AbstractTask site = ctx.getMessageQueue().register(ActionType.CRAWL_SITE.name(), new Recorder(RECEIVED));
        try {
            CrawlRequest request = new CrawlRequest(null, "d", 1L, "http://127.0.0.1/", "http://127.0.0.1/a", "1", 1,
                    false, 5L, null, 1, 0, 1, null, null, false, null, 0, false, 0, 0, 0);
            request.setSiteId(3L);
            ctx.getCrawlQueue().enqueue(request, null);
            CrawlRequest taken = (CrawlRequest) next();
            assertEquals("http://127.0.0.1/a", taken.getCrawlUrl());
            assertEquals(Long.valueOf(3L), taken.getSiteId());

            // Site id and delay arrive as string parameters of a CRAWL_SITE request.
            ctx.getCrawlQueue().submitCrawl(3L, null, 10L);
            RequestParams crawl = (RequestParams) next();
            assertEquals(ActionType.CRAWL_SITE.name(), crawl.getName());
            assertEquals("3", crawl.getParamMap().get("siteId"));
            assertEquals("10", crawl.getParamMap().get("delay"));
        } finally {
            // Null when no handler was registered before, so there is nothing to put back.
            if (url != null) {
                ctx.getMessageQueue().register(ActionType.CRAWL_URL.name(), url);
            }
            if (site != null) {
                ctx.getMessageQueue().register(ActionType.CRAWL_SITE.name(), site);
            }
        }
    }
}
