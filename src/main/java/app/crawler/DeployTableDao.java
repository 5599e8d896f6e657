/*
 * Exports and imports deploy records in a site-data archive. Export goes through exportPages and
 * can blank the deploy URL. Import parses XML into deploy entities and moves each one onto its
 * mapped target site. It reuses the id of a same-named deploy already on that site and rewrites
 * references to other tables through tableKeysMap. It then inserts or updates the entity and
 * records the id pair under this table's key, so later imports can translate references to
 * deploys.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DeployTable;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DeployTableDao extends PagedXmlDataSupport implements DataHandler {
    /**
     * Fully qualified model class name, used as the table name in queries and as this table's key
     * in tableKeysMap.
     */
    public static final String TABLE_NAME = Crawler_DeployTable.class.getName();

    @Override
    public String getKey() {
        return TABLE_NAME;
    }

    @Override
    public String buildIdQuery(Long siteId) {
        String query = "select from " + getKey();
        // A null siteId gives an unfiltered query over all deploys; for site 42 the text becomes
        // "select from <table> where siteId==42".
        if (siteId != null) {
            query += " where siteId==" + siteId;
        }

        return query;
    }

    @Override
    public String buildIdsQuery(Long[] ids) {
        // Filters on siteId being contained in the query parameter p rather than writing the ids
        // into the query text.
        return "select from " + getKey() + " where :p.contains(siteId)";
    }

    @Override
    public void writeData(ZipWriter zipWriter, Long[] ids, Map<String, Integer> classCountMap,
                                 boolean withSensitive) throws IOException, TimeBudgetExceededException {
        Map<String, Object> configProperties = new HashMap<String, Object>();
        // Without sensitive data the override map carries deployUrl mapped to null; with it, the
        // map stays empty and exportPages gets no overrides.
        if (!withSensitive) {
            configProperties.put("deployUrl", null);
        }
        exportPages(zipWriter, ids, classCountMap, configProperties);
    }


    @SuppressWarnings("unchecked")
    @Override
    public void importData(String xmlData, Long id,
                                   Map<String, Map<Long, Long>> tableKeysMap) throws TimeBudgetExceededException {
        List<Crawler_DeployTable> deployTables  = parseXmlList(xmlData);
        // With nothing to import the method returns before the cancellation check at the end.
        if (deployTables == null || deployTables.isEmpty()) {
            return;
        }

        String tableKey = getKey();
        PersistenceDao persistenceDao = context.getDao();
        DeployDao deployDao = context.getDeployDao();

        List<Crawler_DeployTable> deployEntities = null;

        Long siteId;
        String siteIdQuery;

        for (Crawler_DeployTable entity : deployTables) {
            siteId = getCachedId(SiteTableDao.siteTableClassName, tableKeysMap, entity.getSiteId());
            // Records whose site has no source id or no mapped target site are skipped and leave
            // no id mapping.
            if (entity.getSiteId() == null || siteId == null) {
                continue;
            }

            // Kept before the id is replaced, so the mapping recorded at the end links the
            // archive's id to the stored one.
            Long externalId = entity.getId();
            siteIdQuery = buildIdQuery(siteId);
            // An existing deploy with the same name on the target site is updated instead of duplicated
            deployEntities = persistenceDao.findByQuery(siteIdQuery);
            Crawler_DeployTable existingDeploy = null;
            if (deployEntities != null && entity.getName() != null) {
                for (Crawler_DeployTable candidate : deployEntities) {
                    if (entity.getName().equals(candidate.getName())) {
                        existingDeploy = candidate;
                        break;
                    }
                }
            }
            if (existingDeploy != null) {
                entity.setId(existingDeploy.getId());
            } else {
                // A null id sends the record to insert below; a matched id turns the write into an
                // update of that deploy.
                entity.setId(null);
            }

            Long siteIdByURL = getCachedId(SiteTableDao.siteTableClassName, tableKeysMap, entity.getSiteIdByURL());
            // Each reference is rewritten only when a mapping exists; otherwise the archived value
            // is kept unchanged.
            if (siteIdByURL != null) {
                entity.setSiteIdByURL(siteIdByURL);
            }

            Long deployPluginId = getCachedId(PluginKind.pluginTableName, tableKeysMap, entity.getDeployPluginId());
            if (deployPluginId != null) {
                entity.setDeployPluginId(deployPluginId);
            }

            Long fileSavePluginId = getCachedId(PluginKind.pluginTableName, tableKeysMap, entity.getFileSavePluginId());
            if (fileSavePluginId != null) {
                entity.setFileSavePluginId(fileSavePluginId);
            }

            Long httpRequestId = getCachedId(HttpRequestSync.CLASS_NAME, tableKeysMap, entity.getHttpRequestId());
            if (httpRequestId != null) {
                entity.setHttpRequestId(httpRequestId);
            }

            Long emailNoticeId = getCachedId(EmailNoticeService.TABLE_NAME, tableKeysMap, entity.getEmailNoticeId());
            if (emailNoticeId != null) {
                entity.setEmailNoticeId(emailNoticeId);
            }


            Long rulesVerId = getCachedId(RulesVerKind.kindName, tableKeysMap, entity.getRulesVerId());
            if (rulesVerId != null) {
                entity.setRulesVerId(rulesVerId);
            }

            entity.setSiteId(siteId);
            if (entity.getId() == null) {
                deployDao.insert(entity);
            } else {
                deployDao.update(entity);
            }

            // The id is read after the write, so for an inserted record it is whatever id insert
            // leaves on the entity.
            putCachedId(tableKeysMap, tableKey, externalId, entity.getId());
        }

        // Cancellation is checked only once, after all records are written.
        throwIfCancelled();
    }

}
