/*
 * Exports every HTTP request record as paged XML, with the cookie field blanked unless cookies are
 * asked for. On import, each record is matched to a stored one by name and then saved or updated,
 * and any cached copy of an updated record is dropped. Each old id is recorded against its new id
 * in the archive map, where later imports such as the rules import look up references.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_HttpRequestTable;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HttpRequestSync extends PagedXmlDataSupport implements DataHandler {

    public static final String CLASS_NAME = Crawler_HttpRequestTable.class.getName();

    @Override
    public String getKey() {
        return CLASS_NAME;
    }

    @Override
    public String buildIdQuery(Long id) {
        // The id is ignored, so this always selects every record; importData appends its own where
        // clause to it.
        return "select from " + getKey();
    }

    @Override
    public String buildIdsQuery(Long[] ids) {
        return null;
    }

    @Override
    public void writeData(ZipWriter zipWriter, Long[] siteIds, Map<String, Integer> labels,
            boolean withCookie) throws IOException, TimeBudgetExceededException {
        Map<String, Object> patches = new HashMap<String, Object>();
        // Without cookies, the patch map sets the cookie field to null in the exported XML.
        if (!withCookie) {
            patches.put("cookie", null);
        }
        // Passing null as the ids exports every record, regardless of the site ids given.
        exportPages(zipWriter, null, labels, patches);
    }

    @Override
    public void importData(String xml, Long siteId, Map<String, Map<Long, Long>> archive)
            throws TimeBudgetExceededException {
        List<Crawler_HttpRequestTable> httpList = parseXmlList(xml);
        if (httpList == null || httpList.isEmpty()) {
            return;
        }
        String key = getKey();
        PersistenceDao persistence = context.getDao();
        for (Crawler_HttpRequestTable http : httpList) {
            Long oldId = http.getId();
            String existsQuery = buildIdQuery(null);
            // Records are matched by name alone, so an imported record overwrites any stored
            // record with the same name.
            List<Crawler_HttpRequestTable> existList = persistence
                    .findByQuery(existsQuery + "  where name=='" + escapeLiteral(http.getName()) + "'");
            if (existList != null && !existList.isEmpty()) {
                http.setId(existList.get(0).getId());
            } else {
                http.setId(null);
            }
            http.setUpdateDate(new Date());
            if (http.getId() == null) {
                persistence.saveOrUpdate(http);
            } else {
                // update returns the stored object; the cache entry under its id string is then
                // removed.
                http = persistence.update(http);
                context.getHttpRequestCache()
                        .remove(http.getId().toString());
            }
            // This records the exported id against the stored id under this class name.
            // DataRulesSync reads the map to rewrite fetch request ids, so this import must run
            // first.
            putCachedId(archive, key, oldId, http.getId());
        }
        throwIfCancelled();
    }

    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
