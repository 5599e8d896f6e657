package app.crawler;

import java.util.Date;

/**
 * Stores the counts of a finished crawl as the site's day, month and year statistics.
 */
public class TaskRecord {

    /**
     * Each count goes to the statistic named after its StatisticType, for the day, month and year
     * of finishDate.
     */
    private final AppContext context;

    public TaskRecord(AppContext context) {
        this.context = context;
    }

    /**
     * Five separate calls: if one throws, the counts recorded before it stay recorded and the
     * later ones are not recorded.
     */
    public void addRecord(Long siteId, Date finishDate, Integer in, Integer out, Integer fd, Integer fe, Integer errs) {
        StatisticsApi statistics = context.getStatisticsApi();
        statistics.recordPeriods(StatisticType.IN.name(), finishDate, siteId, in);
        statistics.recordPeriods(StatisticType.OUT.name(), finishDate, siteId, out);
        statistics.recordPeriods(StatisticType.FD.name(), finishDate, siteId, fd);
        statistics.recordPeriods(StatisticType.FE.name(), finishDate, siteId, fe);
        statistics.recordPeriods(StatisticType.ERRS.name(), finishDate, siteId, errs);
    }
}
