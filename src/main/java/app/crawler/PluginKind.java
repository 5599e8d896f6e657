package app.crawler;

import com.evsaro.crawler.model.Crawler_PluginConfigTable;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The backup handler of the plugin settings ({@code Crawler_PluginConfigTable}), which the sites, rules and deploy
 * targets name by id. The whole table is written; import updates the setting of the same name or adds it.
 */
public final class PluginKind extends PagedXmlDataSupport implements DataHandler {

    private static final long serialVersionUID = 1L;

    public static final String pluginTableName = Crawler_PluginConfigTable.class.getName();

    @Override
    public String getKey() {
        return pluginTableName;
    }

    @Override
    public String buildIdQuery(Long id) {
        // The id is ignored: the query always selects the whole table. importData appends a name
        // filter to it.
        return "select from " + getKey();
    }

    @Override
    public String buildIdsQuery(Long[] ids) {
        // The table is never selected by a list of ids.
        return null;
    }

    @Override
    public void writeData(ZipWriter zipWriter, Long[] ids, Map<String, Integer> checkpointMap,
            boolean withSensitive) throws IOException, TimeBudgetExceededException {
        // ids and withSensitive are not used, so the whole table is exported every time.
        // checkpointMap is passed through.
        exportData(zipWriter, null, checkpointMap);
    }

    @Override
    public void importData(String xml, Long id, Map<String, Map<Long, Long>> idMaps) throws TimeBudgetExceededException {
        List<Crawler_PluginConfigTable> configs = parseXmlList(xml);
        PersistenceDao dao = context.getDao();
        for (Crawler_PluginConfigTable config : configs) {
            Long oldId = config.getId();
            // An imported setting is matched to an existing one by name, not by id. The old id is
            // only recorded in idMaps.
            List<Crawler_PluginConfigTable> existing = dao.findByQueryWithParams(buildIdQuery(null)
                    + " where name==nameParam parameters String nameParam", config.getName());
            // Relies on finders returning null when nothing matches. When several settings share
            // the name, the first one found is overwritten.
            config.setId(existing == null ? null : existing.get(0).getId());
            config.setUpdateDate(new Date());
            if (config.getId() == null) {
                dao.saveOrUpdate(config);
            } else {
                dao.update(config);
                // The cached copy of an updated setting is evicted by id. New rows have nothing
                // cached.
                context.getCacheManager().evict(config.getId());
            }
            // Maps the old id to the stored one under this table's key, so references to the old
            // id can be remapped.
            putCachedId(idMaps, getKey(), oldId, config.getId());
        }
        // The time budget is checked once, after the whole list, so a long list is never stopped
        // midway.
        throwIfCancelled();
    }
}
