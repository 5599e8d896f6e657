package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The webhook store: find-or-create by URL, cached configuration, and the delivery statistics.
 */
class WebhookStoreTest {

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    @Test
    void aWebhookIsStoredUnderItsIdAndItsConfigCachedUntilItChanges() {
        WebhookDao hooks = ctx.getWebhookDao();
        // There is no config before the first save.
        assertNull(hooks.getHookConfig(9101L));
        assertEquals(9101L, hooks.saveWebhook(9101L, "http://127.0.0.1/a"));
        assertEquals("http://127.0.0.1/a", hooks.getHookConfig(9101L).getUrl());
        // The cache is keyed by the id as a string.
        assertEquals("http://127.0.0.1/a", ctx.getCacheManager().webhookCache().get("9101").getUrl());

        hooks.saveWebhook(9101L, "http://127.0.0.1/b");
        assertEquals("http://127.0.0.1/b", hooks.getWebhook(9101L).getUrl());
        // Saving the same id again replaces the URL and refreshes the cached config.
        assertEquals("http://127.0.0.1/b", hooks.getHookConfig(9101L).getUrl());
    }

    @Test
    void statisticsCountUpWithoutAndDownWithFailuresAndAddUpByPeriod() {
        WebhookDao hooks = ctx.getWebhookDao();
        Date date = new Date(1718445600000L);            // 2024-06-15 10:00 UTC
        hooks.updateStats(9102L, date, 5, 1, 0, 2, 5);   // no webhook yet: nothing is counted
        hooks.saveWebhook(9102L, "http://127.0.0.1/hook");
        hooks.updateStats(9102L, date, 5, 1, 0, 2, 5);
        hooks.updateStats(9102L, date, 4, 0, 0, 0, 4);
        hooks.updateStats(9102L, date, 3, 0, 1, 0, 3);
        // The counter goes up by one for each call without a failure and down by one for a call
        // with one, so 1 + 1 - 1 = 1.
        assertEquals(1, ctx.getCounterStore().getCount(ActionType.WEBHOOKS.name(), "9102"));

        StatisticsApi stats = ctx.getStatisticsApi();
        // The totals are 5 + 4 + 3 = 12. All calls share one date, so each period has a single
        // row, and the call made before the save adds nothing.
        assertEquals(12, stats.queryStatistics(9102L, "WEBHOOKS_TOTALS", StatPeriod.M.name(), 0, 10).get(0).getCount());
        assertEquals(1, stats.queryStatistics(9102L, "WEBHOOKS_SUCCEEDS", StatPeriod.D.name(), 0, 10).get(0).getCount());
        assertEquals(1, stats.queryStatistics(9102L, "WEBHOOKS_FAILS", StatPeriod.Y.name(), 0, 10).get(0).getCount());
        assertEquals(2, stats.queryStatistics(9102L, "WEBHOOKS_RETRIES", StatPeriod.D.name(), 0, 10).get(0).getCount());
    }
}
