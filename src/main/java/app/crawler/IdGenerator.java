package app.crawler;

import java.util.concurrent.atomic.AtomicLong;

/**
 * New ids for records whose id the code assigns itself.
 */
public final class IdGenerator {

    private static final AtomicLong LAST = new AtomicLong();

    private IdGenerator() {
    }

    /**
     * An id not handed out before: the current time in microseconds, or one more than the last id.
     */
    public static Long nextId() {
        // Two calls in one millisecond t give t*1000 and t*1000+1. After a clock step back, ids
        // still increase.
        return LAST.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
    }
}
