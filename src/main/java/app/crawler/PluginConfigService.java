package app.crawler;

import com.evsaro.crawler.model.Crawler_PluginConfigTable;
import com.evsaro.crawler.model.Crawler_PluginTable;

import java.util.List;

/**
 * Plugin settings: the methods of {@link PluginConfigServiceImpl}.
 */
public interface PluginConfigService {

    boolean isNameDuplicated(Long id, String name);

    Long createPluginConfig(PluginCreateRequest pluginCreateRequest);

    Long savePluginConfig(Crawler_PluginConfigTable pluginConfig);

    boolean deletePluginConfig(Long id);

    Long updatePluginConfig(Crawler_PluginConfigTable pluginConfig);

    List<Crawler_PluginConfigTable> listPluginConfigs();

    Crawler_PluginConfigTable getPluginConfig(Long id);

    Long deletePluginConfigsBySite(Long siteId, Long newSiteId);

    Crawler_PluginConfigTable findPluginConfig(Long siteId, String label, String type);

    Crawler_PluginTable findPluginTable(Long pluginId);

    /**
     * PooledUrlFetchPlugin passes null here to get the default plugin.
     */
    Long findPluginId(Long siteId);

    /** The plugin of a plugin setting, as a crawl runs it; null when there is no such setting. */
    FetchRequest findPlugin(Long id);
}
