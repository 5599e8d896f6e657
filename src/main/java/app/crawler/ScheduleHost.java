package app.crawler;

/**
 * What schedules, the config store and the crawl side need from the program's context.
 */
public interface ScheduleHost {

    PersistenceDao getDao();

    SystemConfig getSystemConfig();

    StatisticRecounter getStatisticRecounter();

    CrawlQueue getCrawlQueue();

    /**
     * Named apart from getCrawlQueue: the queue that crawls go to again for a retry.
     */
    CrawlQueue getRetryQueue();
}
