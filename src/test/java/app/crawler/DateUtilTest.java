package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    private static Date at(String datetime) throws Exception {
        return DateUtil.parseDateTime(datetime);
    }

    @Test
    void monthArithmeticCrossesYearsAndCountsToday() throws Exception {
        // The result is midnight on the first day of the month, and it crosses year boundaries
        // both ways.
        assertEquals(at("2024-01-01 00:00:00"), DateUtil.addMonthsToFirstDay(at("2023-12-15 13:45:00"), 1));
        assertEquals(at("2023-11-01 00:00:00"), DateUtil.addMonthsToFirstDay(at("2024-01-31 10:00:00"), -2));
        assertEquals(29, DateUtil.getMaxDayOfMonth(at("2024-02-10 00:00:00")));
        // Today counts as a remaining day: February 2024 has 29 days, so 29 - 10 + 1 = 20.
        assertEquals(20, DateUtil.getRemainingDaysInMonth(at("2024-02-10 23:00:00")));
        // The day is clamped to the end of the shorter month, and the time of day is kept.
        assertEquals(at("2024-02-29 08:00:00"), DateUtil.addMonths(at("2024-01-31 08:00:00"), 1));
    }

    @Test
    void namesFollowCalendarFields() throws Exception {
        // 2024-01-07 is a Sunday.
        assertEquals("星期日", DateUtil.getWeekdayName(at("2024-01-07 12:00:00")));
        assertEquals("星期六", DateUtil.getWeekdayName(at("2024-01-13 12:00:00")));
        assertEquals("一月", DateUtil.getMonthName(at("2024-01-07 12:00:00")));
        assertEquals("十二月", DateUtil.getMonthName(at("2024-12-31 12:00:00")));
    }

    @Test
    void formatsInZoneAndReformatsAfternoonHours() throws Exception {
        // The epoch is 08:00 in GMT+8.
        assertEquals("1970-01-01 08:00",
                DateUtil.formatDateInZone(new Date(0), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8")));
        // Fields finer than the pattern are dropped, so the seconds go and 15:30 stays in 24-hour
        // form.
        assertEquals(at("2024-03-05 15:30:00"), DateUtil.reformatDate(at("2024-03-05 15:30:45"), "yyyy-MM-dd HH:mm"));
        assertEquals(at("2024-03-05 00:00:00"), DateUtil.reparseWithPattern(at("2024-03-05 15:30:45"), "yyyyMMdd"));
    }

    @Test
    void beforeAgoComparesWithTheShiftedNow() {
        Date tenMinutesAgo = new Date(System.currentTimeMillis() - 10 * 60 * 1000L);
        assertTrue(DateUtil.isBeforeMinutesAgo(tenMinutesAgo, 5));
        assertFalse(DateUtil.isBeforeMinutesAgo(tenMinutesAgo, 15));
        // 600 seconds ago is earlier than 599 seconds ago.
        assertTrue(DateUtil.isBeforeSecondsAgo(tenMinutesAgo, 599));
        assertFalse(DateUtil.isBeforeHoursAgo(tenMinutesAgo, 1));
        assertTrue(DateUtil.isBeforeDaysAgo(DateUtil.daysFromNow(-3), 2));
        assertFalse(DateUtil.isInFuture(tenMinutesAgo));
    }

    @Test
    void threadsParsingAtOnceGetTheDatesTheyGave() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Boolean>> parses = new ArrayList<Future<Boolean>>();
        // Each thread parses a different day, so any parser state shared across threads shows up
        // as a mismatch.
        for (int t = 10; t < 18; t++) {
            String day = "2024-03-" + t;
            Date expected = DateUtil.parseWithPattern(day, "yyyy-MM-dd");
            parses.add(pool.submit(() -> {
                boolean same = true;
                for (int i = 0; i < 500; i++) {
                    same &= expected.equals(DateUtil.parseDate(day))
                            && expected.equals(DateUtil.parseDateTime(day + " 00:00:00"));
                }
                return same;
            }));
        }
        for (Future<Boolean> parse : parses) {
            assertTrue(parse.get());
        }
        pool.shutdown();
    }
}
