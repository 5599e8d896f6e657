package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_ScheduleTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The schedule store, when each form of schedule is due, and the runner that runs the due schedules with their
 * tasks: a site's crawl schedule submits the site's crawl, the daily statistic stores yesterday's counts, the
 * minute task finishes the crawl logs whose site runs no task.
 */
class ScheduleTest {

    static final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    static final BlockingQueue<CrawlerInfo> CRAWLS = new LinkedBlockingQueue<CrawlerInfo>();

    /** The crawl side's handler of site crawls, put back after the test. */
    AbstractTask siteCrawls;

    @AfterEach
    void restoreCrawlSide() {
        // Null when this test registered nothing, or when no handler was there before.
        if (siteCrawls != null) {
            ctx.getMessageQueue().register(ActionType.CRAWL_SITE.name(), siteCrawls);
        }
    }

    static Crawler_ScheduleTable row(Long id) {
        return ctx.getDao().findById(Crawler_ScheduleTable.class, id);
    }

    @Test
    void theStoreSeedsTheSystemSchedulesOnceAndKeepsASitesCrawlSchedule() {
        CronScheduleService store = ctx.getScheduleDao();
        // Seeding twice still leaves 5 system schedules.
        store.initDefaultTasks();
        store.initDefaultTasks();
        List<ScheduleBean> system = store.listAutoTasks();
        assertEquals(5, system.size());
        assertTrue(system.stream().anyMatch(b -> TaskType.REMOVE_DATA.name().equals(b.getTaskName())
                && Messages.getMessage("schedule.invalid.data.remove").equals(b.getDesc())));

        // No site row has this id; the store accepts it all the same.
        Long siteId = 9001L;
        // An empty date makes "01:30" an interval: 1 h 30 min is 90 minutes.
        Long id = store.saveCrawlCron(siteId, null, "", "01:30");
        assertEquals("every 90 minutes", row(id).getScheduleTime());
        // The same schedule again adds no row and returns null.
        assertNull(store.saveCrawlCron(siteId, null, "", "01:30"));
        assertEquals(1, store.listTasks(siteId).size());
        Map<String, String> info = store.getCronInfo(siteId);
        assertEquals("01:30", info.get("cronTime"));
        assertEquals("", info.get("cronDate"));
        assertEquals(String.valueOf(id), info.get("cronId"));

        // The date "0000-00-00" means daily at the given time.
        store.saveCrawlCron(siteId, id, "0000-00-00", "08:15");
        assertEquals("every Day 08:15", row(id).getScheduleTime());
        assertEquals("0000-00-00", store.getCronInfo(siteId).get("cronDate"));
        // A real date makes a one-off schedule, run mode 2.
        store.saveCrawlCron(siteId, id, "2030-01-02", "03:04");
        assertEquals(Integer.valueOf(2), row(id).getRunMode());
        assertEquals("2030-01-02", store.getCronInfo(siteId).get("cronDate"));

        // A stopped schedule drops out of getCronInfo, and starting it brings back the same id.
        store.stopCrawlTasks(siteId);
        assertNull(store.getCronInfo(siteId).get("cronId"));
        store.startCrawlTasks(siteId);
        assertEquals(String.valueOf(id), store.getCronInfo(siteId).get("cronId"));
        store.deleteTask(id);
        // No schedules give null, not an empty list.
        assertNull(store.listTasks(siteId));
    }

    static ScheduleBean bean(String time, Date lastTime) {
        ScheduleBean bean = new ScheduleBean();
        bean.setScheduleTime(time);
        bean.setLastTime(lastTime);
        return bean;
    }

    @Test
    void eachScheduleFormIsDueOnlyAtItsTime() throws Exception {
        ScheduleDueChecker checker = new ScheduleDueChecker();
        TimeZone zone = TimeZone.getDefault();
        // Parses in the default zone, the same zone the first checks pass.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date now = f.parse("2024-05-10 12:00");
        // every N minutes or hours: never run, or N since the last run; a site's interval stands for N
        assertTrue(checker.isDue(bean("every 5 minutes", null), zone, now));
        assertFalse(checker.isDue(bean("every 5 minutes", f.parse("2024-05-10 11:56")), zone, now));
        // Minutes are whole: 11:55:30 is only 4.5 minutes back, yet the schedule is due.
        assertTrue(checker.isDue(bean("every 5 minutes", new Date(f.parse("2024-05-10 11:55").getTime() + 30000)),
                zone, now));
        // 90 minutes since the last run is less than 2 hours.
        assertFalse(checker.isDue(bean("every 2 hours", f.parse("2024-05-10 10:30")), zone, now));
        ScheduleBean site = bean("every 60 minutes", f.parse("2024-05-10 11:55"));
        // The interval 5 replaces the 60 in the text, and 11:55 is 5 minutes back.
        site.setInterval(5);
        assertTrue(checker.isDue(site, zone, now));
        // every Day HH:mm: once the time has come, if not run since
        assertFalse(checker.isDue(bean("every Day 12:30", f.parse("2024-05-09 12:30")), zone, now));
        // It ran yesterday and today's 11:30 has passed.
        assertTrue(checker.isDue(bean("every Day 11:30", f.parse("2024-05-09 11:30")), zone, now));
        // It already ran at 11:31, after today's 11:30.
        assertFalse(checker.isDue(bean("every Day 11:30", f.parse("2024-05-10 11:31")), zone, now));
        // a fixed date runs once
        assertTrue(checker.isDue(bean("2024-05-10 11:00", null), zone, now));
        assertFalse(checker.isDue(bean("2024-05-10 13:00", null), zone, now));
        assertFalse(checker.isDue(bean("2024-05-10 11:00", f.parse("2024-05-10 11:01")), zone, now));
        // times are those of the schedules' zone; the runner gives that zone's wall clock
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        SimpleDateFormat inTokyo = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        inTokyo.setTimeZone(tokyo);
        ScheduleBean daily = bean("every Day 11:30", inTokyo.parse("2024-05-09 11:30"));
        // "now" holds 11:31 read in the default zone as Tokyo's wall clock, against a last run at
        // 11:30 Tokyo time the day before.
        assertTrue(checker.isDue(daily, tokyo, f.parse("2024-05-10 11:31")));
        assertFalse(checker.isDue(daily, tokyo, f.parse("2024-05-10 11:29")));
    }

    @Test
    void theRunnerRunsDueSchedulesAndASitesScheduleSubmitsItsCrawl() throws Exception {
        // Keeps the replaced handler for restoreCrawlSide.
        siteCrawls = ctx.getMessageQueue().register(ActionType.CRAWL_SITE.name(),
                new MessageQueueTest.Recorder(CRAWLS));
        CronScheduleService store = ctx.getScheduleDao();
        store.initDefaultTasks();
        Crawler_SiteTable site = LocalSite.newSite("Scheduled", "http://127.0.0.1/");
        Crawler_SiteTable stopped = LocalSite.newSite("Stopped", "http://127.0.0.1/");
        Long cron = store.saveCrawlCron(site.getId(), null, "", "00:05");
        store.saveCrawlCron(stopped.getId(), null, "", "00:05");
        // The stopped site's schedule must never submit a crawl.
        store.stopCrawlTasks(stopped.getId());
        for (Crawler_ScheduleTable s : ctx.getDao().<Crawler_ScheduleTable>findByQuery("select from "
                + Crawler_ScheduleTable.class.getName())) {
            // A last run two days back makes every schedule due at once.
            store.updateLastRun(s.getId(), DateUtil.daysFromNow(-2), -1L);
        }
        // what the daily statistic and the crawl log check find
        String yesterday = DateUtil.formatDateInZone(DateUtil.daysFromNow(-1), "yyyy-MM-dd",
                ctx.getSystemConfig().getTimeZone());
        // Counters are keyed "yesterday_siteId", with yesterday taken in the system's zone, which
        // is what the daily statistic reads.
        ctx.getCounterStore().increment(3, StatisticType.OUT.name(), yesterday + "_" + site.getId());
        ctx.getCounterStore().increment(2, LogTarget.DIN.name(), yesterday + "_" + site.getId());
        CrawlDataLogDao logs = ctx.getCrawlDataLogDao();
        Long done = logs.addLog(site.getId(), TaskType.CRAWL.name(), MessageQueue.DEFAULT_QUEUE);
        Long running = logs.addLog(stopped.getId(), TaskType.CRAWL.name(), MessageQueue.DEFAULT_QUEUE);
        // The stopped site is marked as running a task, so its log stays open. The other site runs
        // none, so its log gets finished.
        logs.addRunningTask(stopped.getId());

        ScheduleRunner runner = new CronScheduleRunner(ctx);
        runner.runTasks();
        // Removed after the run so that later tests do not see the site as running.
        logs.removeRunningTask(stopped.getId());
        assertTrue(ctx.getStatisticsApi().hasStatistic(StatisticType.OUT.name(), yesterday, site.getId()));
        assertTrue(ctx.getStatisticsApi().hasStatistic(LogTarget.DIN.name(), yesterday, site.getId()));
        assertTrue(logs.findLog(done).getIsFinished());
        assertFalse(logs.findLog(running).getIsFinished());
        RequestParams crawl = (RequestParams) CRAWLS.poll(10, TimeUnit.SECONDS);
        assertNotNull(crawl, "the site's crawl was not submitted");
        assertEquals(String.valueOf(site.getId()), crawl.getParamMap().get("siteId"));
        Crawler_ScheduleTable ran = row(cron);
        // Next time is the last run cut to the minute plus 5 minutes, e.g. 10:07:42 gives 10:12:00
        // in milliseconds.
        assertEquals(ran.getLastTime().getTime() / 60000 * 60000 + 5 * 60000, ran.getNextTime().longValue());
        Crawler_ScheduleTable purge = ctx.getDao().<Crawler_ScheduleTable>findByQuery("select from "
                + Crawler_ScheduleTable.class.getName() + " where taskName=='REMOVE_DATA'").get(0);
        assertNotNull(purge.getLastTime());

        // run: not again until it is due; the stopped site's schedule not at all
        runner.runTasks();
        // The site's schedule is not due for 5 more minutes, and the stopped one never is, so no
        // crawl arrives within 1 second.
        assertNull(CRAWLS.poll(1, TimeUnit.SECONDS));

        // the 2.3 upgrade makes every schedule reckon its next time again
        new ScheduleVersionUpgrade().upgrade(ctx);
        // The upgrade sets every schedule's next time to -1.
        assertEquals(-1L, row(cron).getNextTime().longValue());
        assertEquals(-1L, row(purge.getId()).getNextTime().longValue());
    }
}
