package app.crawler;

import com.google.common.util.concurrent.AtomicLongMap;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Counters of what the crawler does, by type and key; a null key is the type's total.
 */
public class CounterStore {

    /**
     * Stands for a null key, so a type's total lives in the same map as its keyed counts.
     */
    private static final String TOTAL = "";

    private final AppContext context;

    private final ConcurrentMap<String, AtomicLongMap<String>> counters = new ConcurrentHashMap<String, AtomicLongMap<String>>();

    public CounterStore(AppContext context) {
        this.context = context;
    }

    public Integer increment(int amount, String type, String key) {
        // The type's map is created on first use. Counts are kept as longs and cut to int on
        // return, so a count past Integer.MAX_VALUE comes back wrapped.
        return (int) counters.computeIfAbsent(type, t -> AtomicLongMap.create()).addAndGet(toKey(key), amount);
    }

    public Integer increment(int amount, String type) {
        return increment(amount, type, null);
    }

    public Integer getCount(String type, String key) {
        AtomicLongMap<String> map = counters.get(type);
        // An unknown type or key reads as 0.
        return map == null ? 0 : (int) map.get(toKey(key));
    }

    public boolean hasCount(String type, String key) {
        AtomicLongMap<String> map = counters.get(type);
        // True once a key has been incremented, even if its count is back at 0.
        return map != null && map.containsKey(toKey(key));
    }

    /** Drops every counter of the type. */
    public void reset(String type) {
        // A later increment starts the type again from 0.
        counters.remove(type);
    }

    /** Adds the counts of a finished crawl log to the site's counts of the day. */
    public void record(Long siteId, Integer out, Integer fd, Integer fe, Integer errs) {
        StatisticsApi statistics = context.getStatisticsApi();
        // Four separate daily counts are recorded, one per statistic type.
        statistics.recordDailyCount(out, StatisticType.OUT.name(), siteId);
        statistics.recordDailyCount(fd, StatisticType.FD.name(), siteId);
        statistics.recordDailyCount(fe, StatisticType.FE.name(), siteId);
        statistics.recordDailyCount(errs, StatisticType.ERRS.name(), siteId);
    }

    private static String toKey(String key) {
        return key == null ? TOTAL : key;
    }
}
