package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_StatisticTable;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Counters, daily and period statistics, and the recount of a site's statistic.
 */
class StatisticsTest {

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    @Test
    void countersAreKeptByTypeAndKeyAndResetByType() {
        CounterStore counters = ctx.getCounterStore();
        // The keyed and unkeyed counts of a type are separate: key "8001" holds 2 and the null key
        // holds 3.
        counters.increment(2, StatisticType.CU.name(), "8001");
        counters.increment(3, StatisticType.CU.name());
        counters.increment(1, StatisticType.CHR.name(), "8001");
        assertEquals(2, counters.getCount(StatisticType.CU.name(), "8001"));
        assertEquals(3, counters.getCount(StatisticType.CU.name(), null));

        // A reset by type clears every key of that type and leaves other types, such as CHR,
        // untouched.
        counters.reset(StatisticType.CU.name());
        assertFalse(counters.hasCount(StatisticType.CU.name(), "8001"));
        assertEquals(0, counters.getCount(StatisticType.CU.name(), null));
        assertEquals(1, counters.getCount(StatisticType.CHR.name(), "8001"));
    }

    @Test
    void dailyCountsGoToTheSiteAndTheDay() {
        StatisticsApi stats = ctx.getStatisticsApi();
        stats.recordDailyCount(2, StatisticType.DFD.name(), 8002L);
        stats.recordCount(5, StatisticType.FD.name(), 8002L);
        stats.recordCount(5, StatisticType.FD.name(), null);
        // The day is formatted in the configured zone, the same zone the keys are built in. A
        // site's daily key is day + "_" + siteId, e.g. "2024-06-15_8002".
        String day = DateUtil.formatDateInZone(new Date(), "yyyy-MM-dd", ctx.getSystemConfig().getTimeZone());
        assertEquals(2, stats.getStatisticCount(StatisticType.DFD.name(), day + "_8002"));
        // The day's total also counts other recordings on the same day, so only a lower bound
        // holds.
        assertTrue(stats.getStatisticCount(StatisticType.DFD.name(), day) >= 2);
        assertEquals(5, stats.getStatisticCount(StatisticType.FD.name(), "8002"));
    }

    @Test
    void periodStatisticsRollUpByDate() {
        StatisticsApi stats = ctx.getStatisticsApi();
        TimeZone zone = ctx.getSystemConfig().getTimeZone();
        Date first = new Date(1718445600000L);            // 2024-06-15 10:00 UTC
        // Exactly one day (86,400,000 ms) later.
        Date second = new Date(first.getTime() + 86400000L);
        stats.recordPeriods(StatisticType.OUT.name(), first, 8003L, 3);
        stats.recordPeriods(StatisticType.OUT.name(), first, 8003L, 4);
        stats.recordPeriods(StatisticType.OUT.name(), second, 8003L, 5);

        List<Crawler_StatisticTable> days = stats.queryStatistics(8003L, StatisticType.OUT.name(), StatPeriod.D.name(), 0, 10);
        assertEquals(2, days.size());
        String firstDay = DateUtil.formatDateInZone(first, "yyyy-MM-dd", zone);
        for (Crawler_StatisticTable day : days) {
            // The first day sums 3 + 4 = 7 and the second has 5.
            assertEquals(day.getDate().equals(firstDay) ? 7 : 5, day.getCount());
        }
        // Both days fall in the same month in any zone, so the month row holds 7 + 5 = 12.
        assertEquals(12, stats.queryStatistics(8003L, StatisticType.OUT.name(), StatPeriod.M.name(), 0, 10).get(0).getCount());
        assertTrue(stats.hasStatistic(StatisticType.OUT.name(), firstDay, 8003L));
        assertFalse(stats.hasStatistic(StatisticType.IN.name(), firstDay, 8003L));
    }

    @Test
    void aSiteStatisticIsRecountedFromItsRows() {
        CrawlLogApi reports = new CrawlLogService(ctx);
        for (int i = 0; i < 2; i++) {
            Crawler_CrawlDataLogTable log = new Crawler_CrawlDataLogTable();
            log.setSiteId(8004L);
            log.setIsFinished(true);
            ctx.getDao().saveOrUpdate(log);
        }
        // The counter is pushed to 9 so that the recount below must come from the two stored rows,
        // not from the counter.
        ctx.getCounterStore().increment(9, LogTarget.CDL.name(), "8004");
        assertTrue(reports.deleteLog(8004L));
        assertEquals(2, reports.getLogCount(8004L));
    }
}
