package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The crawl logs: created for a site, counted while running, frozen when finished, reported by CrawlLogService.
 */
class CrawlLogTest {

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    final CrawlDataLogDao logs = ctx.getCrawlDataLogDao();

    final CrawlLogApi reports = new CrawlLogService(ctx);

    @Test
    void logCountersAreFrozenWhenTheLogFinishes() {
        Long siteId = 7101L;
        Long logId = logs.addLog(siteId, "CRAWL", "default");
        // A new log counts at once, before any counters run.
        assertEquals(1, reports.getLogCount(siteId));

        CounterStore counters = ctx.getCounterStore();
        // Counters are keyed by the log id as a string.
        String key = String.valueOf(logId);
        counters.increment(3, StatisticType.IN.name(), key);
        counters.increment(2, StatisticType.OUT.name(), key);
        counters.increment(1, StatisticType.FD.name(), key);
        assertTrue(reports.buildQueueReport(siteId, new Long[] { logId }).contains("\"urlQueueIn\":3"));
        assertTrue(reports.buildTaskPage(siteId, 0, 10).contains("\"urlQueueOut\":2"));
        // There is no recent report while the site's only log is unfinished.
        assertNull(reports.buildRecentReport(siteId));

        // Finishing copies the counters into the row: IN 3 as urlQueueIn and FD 1 as dataCount.
        logs.finishLog(logId);
        Crawler_CrawlDataLogTable log = logs.findLog(logId);
        assertTrue(log.getIsFinished());
        assertEquals(3, log.getUrlQueueIn());
        assertEquals(1, log.getDataCount());
        // Once finished, the log no longer counts as a CRAWL log of the site.
        assertEquals(0, logs.countLogs(siteId, "CRAWL"));
        String recent = reports.buildRecentReport(siteId);
        assertTrue(recent.contains("\"dataCount\":1") && recent.contains("\"taskName\":\"CRAWL\""));
        // a finished crawl is stored as the site's statistics of the day
        String day = DateUtil.formatDateInZone(log.getFinishDate(), "yyyy-MM-dd", ctx.getSystemConfig().getTimeZone());
        assertTrue(ctx.getStatisticsApi().hasStatistic(StatisticType.IN.name(), day, siteId));
        // Day statistics are keyed by the day and the site id, joined by an underscore.
        assertEquals(2, ctx.getStatisticsApi().getStatisticCount(StatisticType.OUT.name(), day + "_" + siteId));
    }

    @Test
    void childLogsCompleteTheirParent() {
        Long siteId = 7102L;
        Long parentId = logs.addLog(siteId, "CRAWL", "default");
        Long childId = logs.addTaskRecord(parentId, siteId, "DEPLOY", "deploy");
        // Adding the same child again returns the existing record instead of a second one.
        assertEquals(childId, logs.addTaskRecord(parentId, siteId, "DEPLOY", "deploy"));
        assertEquals(Collections.singletonList(childId), logs.listIds(parentId));
        assertFalse(logs.areChildrenFinished(parentId));
        // Finishing the only child completes the parent's children.
        logs.finishLog(childId, new java.util.Date());
        assertTrue(logs.areChildrenFinished(parentId));
    }

    @Test
    void pagingAndStatus() {
        Long siteId = 7103L;
        for (int i = 0; i < 3; i++) {
            logs.addLog(siteId, "CRAWL", "default");
        }
        List<Crawler_CrawlDataLogTable> first = logs.listLogs(siteId, 0, 2);
        assertEquals(2, first.size());
        assertEquals(1, logs.listLogs(siteId, 2, 2).size());
        // An offset at the end of the 3 logs gives null, not an empty list.
        assertNull(logs.listLogs(siteId, 3, 2));
        assertEquals(3, logs.countLogs(siteId, "CRAWL"));

        Long id = first.get(0).getId();
        logs.setStatus(id, 2);
        assertEquals(2, logs.findLog(id).getStatus());
        // With one log at status 2 and the rest as created, listLogsByStatus finds none of them
        // and answers null.
        assertNull(logs.listLogsByStatus(siteId, 0, 10));
    }

    @Test
    void runningTasksAreCountedPerSite() {
        Long siteId = 7104L;
        logs.addRunningTask(siteId);
        logs.addRunningTask(siteId);
        logs.removeRunningTask(siteId);
        // Two adds and one remove leave 1 running task.
        assertEquals(1, logs.countRunningTasks(siteId));
    }

    @Test
    void theCrawlLogWriterLogsFailuresAsErrors() {
        StringBuilder seen = new StringBuilder();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                seen.append(r.getLevel()).append(' ').append(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // A handler on the "app.crawler" logger also receives the records of loggers below it.
        Logger logger = Logger.getLogger("app.crawler");
        logger.addHandler(handler);
        try {
            ctx.getLogService().record(7105L, LogType.LOGS.name(), "http://127.0.0.1/a", CrawlStage.DATA_CRAWL,
                    LogLevel.FAILURE, "timeout");
        } finally {
            // The handler is removed in finally so it does not outlive the test.
            logger.removeHandler(handler);
        }
        // A FAILURE is logged at SEVERE, with the site id and the message.
        assertTrue(seen.toString().startsWith(Level.SEVERE + " ") && seen.toString().contains("7105")
                && seen.toString().contains("timeout"));
    }
}
