package app.crawler;

import com.evsaro.crawler.model.Crawler_DataRulesVerTable;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The backup handler of the rule versions of the sites ({@code Crawler_DataRulesVerTable}). Import moves each
 * version to the site's new id, updates the site's version of the same name or adds it, and maps the ids of its
 * HTTP request profile and URL-fetch plugin.
 */
public final class RulesVerKind extends PagedXmlDataSupport implements DataHandler {

    private static final long serialVersionUID = 1L;

    public static final String kindName = Crawler_DataRulesVerTable.class.getName();

    @Override
    public String getKey() {
        return kindName;
    }

    @Override
    public String buildIdQuery(Long siteId) {
        // No siteId gives all versions; callers append further clauses with &&.
        return "select from " + getKey() + (siteId == null ? "" : " where siteId==" + siteId);
    }

    @Override
    public String buildIdsQuery(Long[] siteIds) {
        // siteIds are not written into the text; the query expects them bound as parameter :p.
        return "select from " + getKey() + " where :p.contains(siteId)";
    }

    @Override
    public void writeData(ZipWriter zipWriter, Long[] siteIds, Map<String, Integer> checkpointMap,
            boolean withSensitive) throws IOException, TimeBudgetExceededException {
        exportData(zipWriter, siteIds, checkpointMap);
    }

    @Override
    public void importData(String xml, Long id, Map<String, Map<Long, Long>> idMaps) throws TimeBudgetExceededException {
        List<Crawler_DataRulesVerTable> versions = parseXmlList(xml);
        PersistenceDao dao = context.getDao();
        for (Crawler_DataRulesVerTable version : versions) {
            Long siteId = getCachedId(SiteTableDao.siteTableClassName, idMaps, version.getSiteId());
            // Versions of sites whose new id is not in the map are skipped.
            if (siteId == null) {
                continue;
            }
            // Kept for the id map, as setId below replaces it.
            Long oldId = version.getId();
            // A version of the same name on the new site is updated in place, not added again.
            List<Crawler_DataRulesVerTable> existing = dao.findByQueryWithParams(buildIdQuery(siteId)
                    + " && name==nameParam parameters String nameParam", version.getName());
            version.setId(existing == null ? null : existing.get(0).getId());
            version.setSiteId(siteId);
            // Ids not in the map keep their exported value.
            Long requestId = getCachedId(HttpRequestSync.CLASS_NAME, idMaps, version.getHttpRequestId());
            if (requestId != null) {
                version.setHttpRequestId(requestId);
            }
            Long pluginId = getCachedId(PluginKind.pluginTableName, idMaps, version.getUrlfetchPluginId());
            if (pluginId != null) {
                version.setUrlfetchPluginId(pluginId);
            }
            version.setUpdateDate(new Date());
            if (version.getId() == null) {
                dao.saveOrUpdate(version);
            } else {
                dao.update(version);
            }
            // Maps the old id to the new one, so references to this version can be remapped.
            putCachedId(idMaps, getKey(), oldId, version.getId());
        }
        // Checked once per batch, after all its versions are saved.
        throwIfCancelled();
    }
}
