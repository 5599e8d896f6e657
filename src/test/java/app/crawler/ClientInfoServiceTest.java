package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evsaro.crawler.model.Crawler_ScheduleTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * syncConfig, as the web console calls it on API122; the stored settings and the upgrade of the stored version at
 * the start.
 */
class ClientInfoServiceTest {

    private final AppContext context = ConfigFactory.getInstance().getAppContext();

    /**
     * The service is looked up by its API key.
     */
    private final ClientService service = (ClientService) context.getServiceMap().get("API122");

    private Map<String, String> params(String rpcAuth, String owner) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("rpcAuth", rpcAuth);
        params.put("system.property.owner", owner);
        params.put("cit.value", "v");
        return params;
    }

    @Test
    void refusedWithAWrongRpcAuthAndKeepsABoundOwner() {
        // A wrong key is refused with -1 and stores nothing, so cit.value stays empty.
        assertEquals("-1", service.syncConfig(params("wrong", "7")).get("code"));
        assertEquals("", context.getSystemConfig().getProperty("cit.value"));

        ConfigStore store = context.getConfigStore();
        try {
            // With the owner already bound to 1, a sync asking for owner 7 keeps 1 but still
            // stores the other keys.
            store.putConfig("system.property.owner", "1");
            Map<String, String> answer = service.syncConfig(params(context.getRpcAuth(), "7"));
            assertEquals("1", answer.get("code"));
            assertEquals("CRAWLER", answer.get("project"));
            assertEquals("1", store.getConfig("system.property.owner"));
            assertEquals("1", context.getSystemConfig().getProperty("system.property.owner"));
            assertEquals("v", store.getConfig("cit.value"));
        } finally {
            // The keys are removed so later tests in the same context start without them.
            store.removeConfig("system.property.owner");
            store.removeConfig("cit.value");
        }
    }

    @Test
    void aKeySetThroughSetConfigIsTheOneAccepted() {
        String old = context.getRpcAuth();
        ConfigStore store = context.getConfigStore();
        try {
            ((CrawlerAdminApi) context.getServiceMap().get("API202")).setConfig("rpc.auth", "new-key");
            // Once setConfig changes the key, the old one is refused at once.
            assertEquals("-1", service.syncConfig(params(old, "7")).get("code"));
            assertEquals("1", service.syncConfig(params("new-key", "7")).get("code"));
            // an empty key accepts no one
            ((CrawlerAdminApi) context.getServiceMap().get("API202")).setConfig("rpc.auth", "");
            assertEquals("-1", service.syncConfig(params("", "7")).get("code"));
            // A missing key is refused as well.
            assertEquals("-1", service.syncConfig(params(null, "7")).get("code"));
        } finally {
            store.removeConfig("rpc.auth");
            store.removeConfig("system.property.owner");
            store.removeConfig("cit.value");
            // The previous key is put back in SystemConfig for the tests that read it.
            context.getSystemConfig().setProperty("rpc.auth", old);
        }
    }

    @Test
    void theStartLoadsTheStoredSettingsAndUpgradesFromTheStoredVersion() {
        ConfigStore store = context.getConfigStore();
        // A cron with a recorded last run. After the start its next time must read -1.
        Long cron = context.getScheduleDao().saveCrawlCron(9101L, null, "", "00:05");
        context.getScheduleDao().updateLastRun(cron, new Date(), 1L);
        store.putConfig("system.property.id", "stored-key");
        // The stored 2.2 wins over the 1.0 set below, and the start upgrades it to 2.3 and stores
        // that back.
        store.putConfig("system.property.version", "2.2");
        // what system.properties gives at a start
        context.getSystemConfig().removeProperty("system.property.id");
        context.getSystemConfig().setProperty("system.property.version", "1.0");
        try {
            // The start is run again, with no servlet context event.
            ConfigFactory.getInstance().contextInitialized(null);
            Map<String, String> info = service.getClientInfo(null);
            assertEquals("stored-key", info.get("key"));
            assertEquals("2.3", info.get("version"));
            assertEquals("2.3", store.getConfig("system.property.version"));
            assertEquals(-1L, context.getDao().<Crawler_ScheduleTable>findById(Crawler_ScheduleTable.class, cron)
                    .getNextTime().longValue());
        } finally {
            store.removeConfig("system.property.id");
            store.removeConfig("system.property.version");
            context.getSystemConfig().setProperty("system.property.version", "1.0");
            context.getScheduleDao().deleteTask(cron);
        }
    }
}
