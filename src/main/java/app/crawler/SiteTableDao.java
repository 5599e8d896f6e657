package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Site DAO
 */
public final class SiteTableDao extends PagedXmlDataSupport implements DataHandler {

    public static final String siteTableClassName = Crawler_SiteTable.class.getName();

    /**
     * Returns the site entity class name used in queries.
     */
    @Override
    public String getKey() {
        return siteTableClassName;
    }

    /**
     * Creates a query to load a site by id, or all sites when the id is null.
     *
     * @param id The id of site.
     * @return The query.
     */
    @Override
    public String buildIdQuery(final Long id) {
        String query = "select from " + getKey();
        if (id != null) {
            // With a null id the query has no where clause and loads every site.
            query += " where id==" + id;
        }
        return query;
    }

    /**
     * Builds a query to load sites by id.
     */
    @Override
    public String buildIdsQuery(final Long[] ids) {
        // The ids are not part of the text; the caller must bind them to the parameter :p.
        return "select from " + getKey() + " where :p.contains(id)";
    }

    @Override
    public void writeData(final ZipWriter writer, final Long[] ids,
                             final Map<String, Integer> options, final boolean binary)
            throws IOException, TimeBudgetExceededException {
        exportData(writer, ids, options);
    }

    /**
     * Imports sites from XML into the database.
     *
     * @param source The XML data to import.
     * @param rootId The id to store the imported sites under, or null to match existing sites by name.
     * @param mapIds The map of old and new ids.
     */
    @Override
    public void importData(final String source, final Long rootId, final Map<String, Map<Long, Long>> mapIds) throws TimeBudgetExceededException {
        List<Crawler_SiteTable> sites = parseXmlList(source);
        if (sites == null || sites.isEmpty()) {
            return;
        }
        SiteRepository siteDao = context.getSiteDao();
        PersistenceDao dao = context.getDao();
        String siteMapKey = getKey();
        for (Crawler_SiteTable site : sites) {
            Long fromId = site.getId();
            // With a rootId, every imported site takes that id and overwrites it. The root's name
            // is kept when the root exists.
            if (rootId != null) {
                site.setId(rootId);
                Crawler_SiteTable root = dao.findById(Crawler_SiteTable.class, rootId);
                if (root != null) {
                    site.setName(root.getName());
                }
            } else {
                // buildIdQuery(null) has no where clause, so one can be appended. The first site
                // with the same name is reused; with no match the id is cleared and the site is
                // persisted as new.
                String query = buildIdQuery(null);
                query += "  where name==:name";
                List<Crawler_SiteTable> rootList = dao.findByQueryWithParams(query, site.getName());
                if (rootList == null || rootList.isEmpty()) {
                    site.setId(null);
                } else {
                    Crawler_SiteTable newRoot = rootList.get(0);
                    site.setId(newRoot.getId());
                }
            }
            // Change the foreign keys to the new ones.
            Long syncId = getCachedId(HttpRequestSync.CLASS_NAME, mapIds, site.getHttpRequestId());
            if (syncId != null) {
                site.setHttpRequestId(syncId);
            }

            syncId = getCachedId(PluginKind.pluginTableName, mapIds, site.getUrlfetchPluginId());
            if (syncId != null) {
                site.setUrlfetchPluginId(syncId);
            }

            // Clear the url check id and digest, and reset the dates.
            syncId = site.getUrlCheckId();
            site.setUrlCheckId(null);
            site.setCacheMd5Digest(null);
            site.setCreateDate(new Date());
            site.setUpdateDate(site.getCreateDate());

            if (site.getId() == null) {
                siteDao.persist(site);
            } else {
                siteDao.save(site);
            }
            // Read after persist/save so it holds the id the site was stored under.
            Long toId = site.getId();
            // Add the old and the new one values of ids to map.
            putCachedId(mapIds, siteMapKey, fromId, toId);
            // Map the old url check id to the new site id.
            if (syncId != null) {
                putCachedId(mapIds, "_MAP_SITE_CHECK_ID", syncId, toId);
            }
        }
        // Cancellation is checked once, after all sites are stored.
        throwIfCancelled();
    }

}
