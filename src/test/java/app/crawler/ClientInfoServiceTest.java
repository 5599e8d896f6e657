package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * syncConfig, as the web console calls it on API122.
 */
class ClientInfoServiceTest {

    private final AppContext context = ConfigFactory.getInstance().getAppContext();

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
        assertEquals("-1", service.syncConfig(params("wrong", "7")).get("code"));
        assertEquals("", context.getSystemConfig().getProperty("cit.value"));

        ConfigBuilder store = context.getConfigStore();
        try {
            store.putConfig("system.property.owner", "1");
            Map<String, String> answer = service.syncConfig(params(context.getRpcAuth(), "7"));
            assertEquals("1", answer.get("code"));
            assertEquals("CRAWLER", answer.get("project"));
            assertEquals("1", store.getConfig("system.property.owner"));
            assertEquals("1", context.getSystemConfig().getProperty("system.property.owner"));
            assertEquals("v", store.getConfig("cit.value"));
        } finally {
            store.removeConfig("system.property.owner");
            store.removeConfig("cit.value");
        }
    }
}
