package app.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsaro.common.jdo.model.SystemConfigTable;

/**
 * The system configuration store keeps values in the database and writes them through to SystemConfig.
 */
class ConfigStoreImplTest {

    private final AppContext context = ConfigFactory.getInstance().getAppContext();

    @Test
    void putReadBackOverwriteAndRemoveWritingThroughToSystemConfig() {
        ConfigStore store = context.getConfigStore();
        store.putConfig("cbt.a", "1");
        // Writing the same name twice updates the row. The count below checks there is only one.
        store.putConfig("cbt.a", "2");
        Map<String, String> more = new HashMap<String, String>();
        more.put("cbt.b", "x");
        store.putConfigs(more);

        assertEquals("2", store.getConfig("cbt.a"));
        assertEquals(1, context.getDao().countByQuery("select from " + SystemConfigTable.class.getName()
                + " where name=='cbt.a'"));
        assertEquals("2", context.getSystemConfig().getProperty("cbt.a"));
        assertEquals("x", store.getAllConfigs().get("cbt.b"));

        store.removeConfig("cbt.a");
        store.removeConfig("cbt.b");
        assertNull(store.getConfig("cbt.a"));
        // After removal SystemConfig answers an empty string, while the store answers null.
        assertEquals("", context.getSystemConfig().getProperty("cbt.a"));
        assertNull(store.getConfig("cbt.b"));

        // A name with a single quote. The count and the cleanup pass it as a named parameter, so
        // the quote stays out of the query text.
        String quoted = "cbt.it's";
        String byName = "select from " + SystemConfigTable.class.getName() + " where name==:name";
        store.putConfig(quoted, "1");
        store.putConfig(quoted, "2");
        assertEquals(1, context.getDao().countByQueryWithParams(byName, quoted));
        assertEquals("2", store.getAllConfigs().get(quoted));
        context.getDao().deleteByQueryWithParams(byName, quoted);
    }
}
