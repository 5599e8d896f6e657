/*
 * Keeps statistics in two places: named counters in the context's CounterStore, and persisted
 * Crawler_StatisticTable rows queried through JDO. Daily counts, single counts and counter reads
 * go straight to the counter store. recordPeriods and updateStats add to one row each for the day,
 * month and year through addPeriodCount. Each JDO method opens its own session and closes it in a
 * finally block, so the rows queryStatistics returns are detached copies.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_StatisticTable;

import java.util.Date;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * 统计记录器
 */
public class StatisticsRecorder implements StatisticsApi
{

    /**
     * 应用上下文
     */
    private AppContext context;

    /**
     * 创建统计记录器
     *
     * @param context 应用上下文
     */
    public StatisticsRecorder(AppContext context)
    {
        this.context = context;
    }

    @Override
    public void recordDailyCount(int amount, String statType, Long siteId)
    {
        // 格式化今天日期
        String today = DateUtil.formatDateInZone(new Date(),
            "yyyy-MM-dd", context.getSystemConfig().getTimeZone());

        // 按站点及全局计数
        CounterStore counterStore = context.getCounterStore();
        // Two counters rise by the same amount: one keyed by day and site, e.g. site 5 gives the
        // day string plus "_5", and one keyed by the day alone for the global total; a null site
        // id yields the suffix "_null".
        counterStore.increment(amount, statType, today + "_" + siteId);
        counterStore.increment(amount, statType, today);
    }

    @Override
    public void recordCount(int amount, String statType, Long id)
    {
        if (id == null)
        {
            // A null id records nothing.
            return;
        }
        CounterStore counterStore = context.getCounterStore();
        counterStore.increment(amount, statType, String.valueOf(id));
    }

    @Override
    public void recordPeriods(String infoType, Date date, Long siteId, Integer amount)
    {
        // 格式化当前日期
        String currentDay = DateUtil.formatDateInZone(date,
            "yyyy-MM-dd", context.getSystemConfig().getTimeZone());
        // 增加日统计
        addPeriodCount(infoType, currentDay, siteId, amount, StatPeriod.D.name());
        String currentMonth = DateUtil.formatDateInZone(date,
            "yyyy-MM", context.getSystemConfig().getTimeZone());
        // 增加月统计
        addPeriodCount(infoType, currentMonth, siteId, amount, StatPeriod.M.name());
        String currentYear = DateUtil.formatDateInZone(date,
            "yyyy", context.getSystemConfig().getTimeZone());
        // 增加年统计
        addPeriodCount(infoType, currentYear, siteId, amount, StatPeriod.Y.name());
    }

    @Override
    public boolean hasStatistic(String statType, String statDate, Long siteId)
    {
        PersistenceDao persistenceDao = context.getDao();
        PersistenceSession session = SpiderSessionProvider.getInstance().getSession(
            persistenceDao.getPersistenceManagerFactory());
        PersistenceManager pm = session.getManager();
        long count = 0;
        try
        {
            Query query = pm.newQuery("select from " + Crawler_StatisticTable.class.getName()
                                      + " where siteId == :siteId & type == :type & date == :date");
            // The query counts matching rows, and setUnique makes execute return one value instead
            // of a list.
            query.setResult("count(this)");
            query.setUnique(true);
            Object result = query.execute(siteId, statType, statDate);
            // A non-numeric result leaves count at 0, which reads as no statistic.
            if (result instanceof Number)
            {
                count = ((Number)result).longValue();
            }
        }
        finally
        {
            session.close();
        }
        if (count > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public List<Crawler_StatisticTable> queryStatistics(Long siteId, String statType, String period,
            Integer pageIndex, Integer pageSize)
    {
        if (siteId == null)
        {
            // A null site id queries rows stored with site id -1.
            siteId = -1L;
        }
        PersistenceDao persistenceDao = context.getDao();
        PersistenceSession session = SpiderSessionProvider.getInstance().getSession(
            persistenceDao.getPersistenceManagerFactory());
        PersistenceManager pm = session.getManager();

        try
        {
            Query idQuery = pm.newQuery("select id from " + Crawler_StatisticTable.class.getName()
                                       + " where siteId == :siteId & type == :type & period == :period"
                                       + " order by createDate desc");
            // setRange takes a start and an exclusive end, so pageIndex is a row offset, not a
            // page number: pageIndex 20 with pageSize 10 reads rows 20 to 29. Both values must be
            // non-null to unbox.
            idQuery.setRange(pageIndex, pageIndex + pageSize);
            List<String> ids = (List<String>)idQuery.execute(siteId, statType, period);

            if (ids != null && !ids.isEmpty())
            {
                // 根据ID列表获取统计记录
                List<Crawler_StatisticTable> statList = null;
                String statQuery = "select from " + Crawler_StatisticTable.class.getName()
                                + " where :p.contains(id) order by createDate desc";
                // The second query loads whole rows for this page's ids, still newest first.
                statList = persistenceDao.doFindByQueryWithList(pm, statQuery, ids);

                if (statList != null && !statList.isEmpty())
                {
                    // Detached copies stay usable after the session is closed in finally.
                    statList = (List<Crawler_StatisticTable>)pm.detachCopyAll(statList);
                }

                return statList;
            }
        }
        finally
        {
            session.close();
        }

        // A page with no ids returns null rather than an empty list.
        return null;
    }

    /**
     * 增加周期统计计数<br>
     * 
     * @param infoType 信息统计类型
     * @param statDate 统计日期
     * @param siteId 站点ID
     * @param amount 数量
     * @param period 周期
     */
    private void addPeriodCount(String infoType, String statDate, Long siteId, Integer amount, String period)
    {
        PersistenceDao persistenceDao = context.getDao();
        PersistenceSession session = SpiderSessionProvider.getInstance().getSession(
            persistenceDao.getPersistenceManagerFactory());
        PersistenceManager pm = session.getManager();

        Crawler_StatisticTable bizStat = null;
        try
        {
            Query query = pm.newQuery("select from " + Crawler_StatisticTable.class.getName()
                                      + " where siteId == :siteId & type == :type & date == :date");
            // Only the first matching row is used, and its count is changed in place while the
            // session is open.
            query.setRange(0, 1);
            List<Crawler_StatisticTable> queryRange = (List<Crawler_StatisticTable>)query.execute(siteId,
                infoType, statDate);
            if (queryRange != null && !queryRange.isEmpty())
            {
                bizStat = queryRange.get(0);
                bizStat.setCount(bizStat.getCount() + amount);
            }
        }
        finally
        {
            session.close();
        }

        // 不存在统计记录时新建并保存
        if (bizStat == null)
        {
            // A new row is created only when no row matched; its count is set to amount, and it is
            // saved through the DAO after the session has closed.
            bizStat = new Crawler_StatisticTable();
            bizStat.setCount(0);
            bizStat.setCreateDate(new Date());
            bizStat.setDate(statDate);
            bizStat.setPeriod(period);
            bizStat.setType(infoType);
            bizStat.setCount(amount);
            bizStat.setSiteId(siteId);
            persistenceDao.saveOrUpdate(bizStat);
        }

    }

    @Override
    public int getStatisticCount(String statType, String counterName)
    {
        CounterStore counterStore = context.getCounterStore();
        Integer count = 0;
        if (counterStore.hasCount(statType, counterName))
        {
            count = counterStore.getCount(statType, counterName);
        }
        else
        {
            count = counterStore.getCount(statType, counterName);
        }
        return count;
    }

    /**
     * 更新Webhook发送统计: 本次各次数按日、月、年累加到该Webhook的统计上<br>
     * 累计值 balance 由计数器保存, 不再累加
     */
    @Override
    public void updateStats(Long hookId, String url, Date date, Integer fails, Integer balance, Integer totals,
            Integer succeeds, Integer retries, Integer enqueued)
    {
        // Names and amounts pair by index; balance is not among them, so it never reaches the
        // period rows.
        String[] names = {"FAILS", "TOTALS", "SUCCEEDS", "RETRIES", "ENQUEUED"};
        Integer[] amounts = {fails, totals, succeeds, retries, enqueued};
        for (int i = 0; i < names.length; i++)
        {
            // Null or zero amounts are skipped, e.g. fails 3 and totals 0 add 3 to the
            // WEBHOOKS_FAILS day, month and year rows with the hook id as site id, while totals
            // adds nothing.
            if (amounts[i] != null && amounts[i] != 0)
            {
                recordPeriods(ActionType.WEBHOOKS.name() + "_" + names[i], date, hookId, amounts[i]);
            }
        }
    }

}
