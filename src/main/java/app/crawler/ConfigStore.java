package app.crawler;

import java.util.Map;

import com.evsaro.common.jdo.model.SystemConfigTable;

/**
 * The system configuration store of {@link ConfigStoreImpl}: named values kept in the database and in
 * {@link SystemConfig}.
 */
public interface ConfigStore {

    void insertConfig(SystemConfigTable config);

    void updateConfig(SystemConfigTable config);

    /**
     * Puts each entry as putConfig does: an existing name is updated and a new name is inserted.
     */
    void putConfigs(Map<String, String> configs);

    void putConfig(String name, String value);

    void removeConfig(String name);

    String getConfig(String name);

    Map<String, String> getAllConfigs();
}
