package app.crawler;

/**
 * What the plugin machinery holds for a plugin setting and drops when the setting changes: its loaded handler,
 * the handler's data, its libraries and its files.
 */
public interface PluginState {

    void removeHandler(Long pluginConfigId);

    void removeHandlerData(Long pluginConfigId);

    void removeLibraries(Long pluginConfigId);

    void removeFiles(Long pluginConfigId);
}
