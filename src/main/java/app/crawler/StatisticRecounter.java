package app.crawler;

/**
 * Recounts a statistic from the rows that an entity table holds (for one site, or for all when the site is null).
 */
public class StatisticRecounter {

    private final AppContext context;

    public StatisticRecounter(AppContext context) {
        this.context = context;
    }

    /**
     * Sets the counter of the type and key to the number of rows of the entity class, plus the amount.
     */
    public void recordStatistic(Long siteId, String entityClassName, String statType, String key, int amount) {
        String query = "select from " + entityClassName;
        if (siteId != null) {
            query += " where siteId == " + siteId;
        }
        // The amount is added to the row count. For example, 40 rows plus an amount of 2 gives 42.
        int count = context.getDao().countByQuery(query) + amount;
        CounterStore counterStore = context.getCounterStore();
        // The counter is incremented by the difference, so it ends at the count. For example, a
        // stored 45 against a count of 42 is incremented by -3.
        counterStore.increment(count - counterStore.getCount(statType, key), statType, key);
    }
}
