package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_ScheduleTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Runs the due schedules of {@link CronScheduleService} with the tasks of their task names; {@link ConfigFactory}
 * runs it every minute. After a run it records the run and the time the schedule is next due.
 */
public class CronScheduleRunner extends ScheduleRunner {

    private final AppContext context;

    /**
     * Computes the next due time of a schedule after it runs.
     */
    private final ScheduleDueChecker checker = new ScheduleDueChecker();

    public CronScheduleRunner(AppContext context) {
        this.context = context;
        // Runs only after context is assigned, because every task added takes the context.
        prepare(context);
    }

    @Override
    protected void prepare(ScheduleHost host) {
        addTask(TaskType.REMOVE_DATA, new DataRemoveTask(context));
        addTask(TaskType.STATISTIC_INFO, new StatisticTask(context));
        addTask(TaskType.EVERY_MINS_TASK, new LogCheckTask(context));
        addTask(TaskType.CRAWL, new SiteCrawlTask(context));
        addTask(TaskType.RETRY_DEPOLY, new DeployRetryTask(context));
        addTask(TaskType.PERSISTENT_CACHE, new CachePersistTask(context));
    }

    @Override
    protected List<ScheduleBean> getBeans() {
        // The due schedules are read once per run, at the current time in milliseconds.
        return context.getScheduleDao().listDueTasks(System.currentTimeMillis());
    }

    @Override
    protected void afterTask(ScheduleBean bean) {
        // The same instant is both the last run and the base for the next due time, which is
        // computed in the system time zone.
        Date now = new Date();
        context.getScheduleDao().updateLastRun(bean.getId(), now, checker.nextTime(bean, getTimeZone(), now, now));
    }

    @Override
    protected TimeZone getTimeZone() {
        return context.getSystemConfig().getTimeZone();
    }

    /** The site's crawl interval in minutes when the site sets it automatically, else 0. */
    @Override
    protected int getSiteInterval(Long siteId) {
        Crawler_SiteTable site = context.getDao().findById(Crawler_SiteTable.class, siteId);
        // A null autoInterval counts as off, and a missing interval gives 0.
        if (site == null || !Boolean.TRUE.equals(site.getAutoInterval()) || site.getInterval() == null) {
            return 0;
        }
        return site.getInterval();
    }

    /** A schedule removed or stopped since the due schedules were read (by a task run before it) does not run. */
    @Override
    protected boolean isExcluded(Long id) {
        Crawler_ScheduleTable schedule = context.getDao().findById(Crawler_ScheduleTable.class, id);
        // Only the exact status "run" goes ahead; a deleted schedule is excluded too.
        return schedule == null || !"run".equals(schedule.getStatus());
    }

    /** CRAWL: submits the crawl of the schedule's site, when the site crawls automatically. */
    static final class SiteCrawlTask extends BaseScheduleTask {

        SiteCrawlTask(AppContext context) {
            super(context);
        }

        @Override
        public void execute(ScheduleBean bean) {
            Crawler_SiteTable site = context.getDao().findById(Crawler_SiteTable.class, bean.getSiteId());
            if (site == null) {
                // A missing site is logged and skipped, so the other due schedules still run.
                AppLogger.warn(Messages.getMessage("site.not.found.id", bean.getSiteId()));
            } else {
                context.getSiteCrawlService().startCrawl(site, null);
            }
        }
    }

    /** RETRY_DEPOLY: the deployer deploys again the records that a target refused (their deploy records). */
    static final class DeployRetryTask extends BaseScheduleTask {

        DeployRetryTask(AppContext context) {
            super(context);
        }

        @Override
        public void execute(ScheduleBean bean) {
            // Resets the crawler state of the task store to 0.
            context.getTaskStore().setCrawlerState(0);
        }
    }

    /**
     * PERSISTENT_CACHE: stores each queue's buffered messages in the store, as the program's stop does, and loads
     * the queues again from the store, as its start does, so that they go on running.
     */
    static final class CachePersistTask extends BaseScheduleTask {

        CachePersistTask(AppContext context) {
            super(context);
        }

        @Override
        public void execute(ScheduleBean bean) {
            // Every configured queue is flushed before reloadAll, so the reload reads what the
            // queues had buffered.
            TaskQueueManager queues = context.getTaskConfig().getPrimaryStore();
            for (String queueName : context.getTaskConfig().getQueues().keySet()) {
                queues.flushQueue(queueName);
            }
            queues.reloadAll();
        }
    }

    /** STATISTIC_INFO: stores yesterday's daily counts of each site and of all sites (-1) as day, month and year. */
    static final class StatisticTask extends BaseScheduleTask {

        StatisticTask(AppContext context) {
            super(context);
        }

        @Override
        public void execute(ScheduleBean bean) {
            // "Yesterday" is formatted in the system time zone, and that string keys the counters.
            Date day = DateUtil.daysFromNow(-1);
            String date = DateUtil.formatDateInZone(day, "yyyy-MM-dd", context.getSystemConfig().getTimeZone());
            List<Long> siteIds = new ArrayList<Long>();
            // -1 stands for all sites; its counter key is the date alone, while site 7's is the
            // date plus "_7".
            siteIds.add(-1L);
            List<Long> ids = context.getDao().findByQuery("select id from " + Crawler_SiteTable.class.getName());
            if (ids != null) {
                siteIds.addAll(ids);
            }
            StatisticsApi statistics = context.getStatisticsApi();
            for (StatisticType type : StatisticType.values()) {
                for (Long siteId : siteIds) {
                    int count = context.getCounterStore().getCount(type.name(), siteId < 0 ? date : date + "_" + siteId);
                    // Zero counts are skipped, and a day already recorded is not recorded twice,
                    // so a rerun on the same day adds nothing.
                    if (count != 0 && !statistics.hasStatistic(type.name(), date, siteId)) {
                        statistics.recordPeriods(type.name(), day, siteId, count);
                    }
                }
            }
        }
    }

    /** EVERY_MINS_TASK: finishes the open crawl logs whose site runs no task and whose child logs are finished. */
    static final class LogCheckTask extends BaseScheduleTask {

        LogCheckTask(AppContext context) {
            super(context);
        }

        @Override
        public void execute(ScheduleBean bean) {
            CrawlDataLogDao logs = context.getCrawlDataLogDao();
            // Each run looks at no more than the first 100 unfinished logs; the rest wait for
            // later runs.
            List<Crawler_CrawlDataLogTable> open = logs.listUnfinishedLogs(0, 100);
            if (open == null) {
                return;
            }
            for (Crawler_CrawlDataLogTable log : open) {
                // A log with no site only needs its child logs to be finished.
                if ((log.getSiteId() == null || logs.countRunningTasks(log.getSiteId()) == 0) && logs.areChildrenFinished(log.getId())) {
                    logs.finishLog(log.getId());
                }
            }
        }
    }
}
