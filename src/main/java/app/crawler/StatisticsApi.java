package app.crawler;

import com.evsaro.crawler.model.Crawler_StatisticTable;

import java.util.Date;
import java.util.List;

/**
 * Daily and per-id counters and the stored day, month and year statistics ({@link StatisticsRecorder}).
 */
public interface StatisticsApi {

    void recordDailyCount(int amount, String statType, Long siteId);

    void recordCount(int amount, String statType, Long id);

    void recordPeriods(String infoType, Date date, Long siteId, Integer amount);

    boolean hasStatistic(String statType, String statDate, Long siteId);

    List<Crawler_StatisticTable> queryStatistics(Long siteId, String statType, String period, Integer pageIndex,
            Integer pageSize);

    int getStatisticCount(String statType, String counterName);

    void updateStats(Long hookId, String url, Date date, Integer fails, Integer balance, Integer totals,
            Integer succeeds, Integer retries, Integer enqueued);
}
