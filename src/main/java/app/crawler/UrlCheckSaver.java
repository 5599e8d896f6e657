/*
 * Exports and imports URL-check rows as XML through the paged support of its base class. Export
 * passes all pages to exportPages, with "url" mapped to null in the export parameters when
 * sensitive data is excluded. Import parses the XML, maps site and deploy ids to their new values
 * through cacheMap, and matches an existing row by site and name so that it is updated rather than
 * inserted. It then records the old-to-new id and points a mapped site's urlCheckId at the saved
 * row.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;
import com.evsaro.crawler.model.Crawler_UrlCheckTable;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class UrlCheckSaver extends PagedXmlDataSupport implements DataHandler {
    /**
     * Used both as the handler key and as the cacheMap key under which this table's old-to-new ids
     * are stored.
     */
    public static final String TABLE_NAME = Crawler_UrlCheckTable.class.getName();
    
    @Override
    public String getKey() {
        return TABLE_NAME;
    }

    @Override
    public String buildIdQuery(Long id) {
        StringBuilder sb = new StringBuilder();    
        sb.append("select from ").append(getKey());
        return sb.toString();    
    }
    
    @Override
    public String buildIdsQuery(Long[] ids) {
        return null;
    }

	@Override
	public void writeData(ZipWriter writer, Long[] ids, Map<String, Integer> params, boolean withSensitive)
            throws IOException, TimeBudgetExceededException {
        Map<String, Object> exportParams = new HashMap<String, Object>();
        if (!withSensitive) {
            exportParams.put("url", null);
        }
        
        exportPages(writer, null, params, exportParams);
    }
    
	@Override
	public void importData(String xml, Long id, Map<String, Map<Long, Long>> cacheMap)
    		throws TimeBudgetExceededException {
        List<Crawler_UrlCheckTable> urlChecks = parseXmlList(xml);
        // An empty or missing list ends the import without the cancellation check at the end.
        if (urlChecks == null || urlChecks.isEmpty()) {
            return;
        }
        
        String key = getKey();
		SiteRepository siteDao = context.getSiteDao();
        PersistenceDao dataContext = context.getDao();
        for (Iterator<Crawler_UrlCheckTable> iterator = urlChecks.iterator(); iterator.hasNext();) {
            Crawler_UrlCheckTable ut;
            Long siteKey;
            Long deployKey;
            Long ukId;
            
			ut = iterator.next();
            // The site id is mapped through cacheMap, and rows whose site has no mapping are
            // skipped.
            siteKey = getCachedId(SiteTableDao.siteTableClassName, cacheMap, ut.getSiteId());
            if (ut.getSiteId() == null || siteKey == null) {
                continue;
            }
            
            // The imported id is kept before setId replaces it, so the old id can be mapped to the
            // saved one.
            ukId = ut.getId();
            String sql = buildIdQuery(siteKey);
            // the name comes from imported data, so it is bound as a parameter
            List<Crawler_UrlCheckTable> list = dataContext.findByQueryWithParams(
                    sql + "  where siteId==" + siteKey + " && name==nameParam parameters String nameParam", ut.getName());
            if (list != null && !list.isEmpty()) {
                ut.setId(list.get(0).getId());
            } else {
                ut.setId(null);
            }
            
            // The deploy id is replaced only when a mapping exists; otherwise the imported value
            // stays.
            deployKey = getCachedId(DeployTableDao.TABLE_NAME, cacheMap, ut.getDeployId());
            if (deployKey != null) {
                ut.setDeployId(deployKey);
            }
            
            ut.setSiteId(siteKey);
			ut.setUpdateDate(new Date());
            
            // A null id means no row of this site has the name, so a new row is inserted;
            // otherwise the matched row is updated.
            if (ut.getId() == null) {
                dataContext.saveOrUpdate(ut);
            } else {
                dataContext.update(ut);
            }
            
            Long updateId = ut.getId();
            // Imported id 12 saved as 40 records 12 to 40 under this table's key.
            putCachedId(cacheMap, key, ukId, updateId);
            
            // A site whose check mapping points at this imported id is loaded and linked to the
            // new id.
            Long siteCheckId = getCachedId("_MAP_SITE_CHECK_ID", cacheMap, ukId);
            if (siteCheckId != null) {
                Crawler_SiteTable site = siteDao.findByKey(siteCheckId);
                site.setUrlCheckId(updateId);
                siteDao.save(site);
            }
        }

		// Cancellation is checked once, after every row has been written.
		throwIfCancelled();
    }

}
