/*
 * Moves extraction rule records between the store and a zip of paged XML. On export, queryPage
 * reads rules in pages of 2000 and hands them to exportData. On import, each parsed rule has its
 * foreign ids rewritten through the archive map, which holds old-to-new ids put there by earlier
 * imports of rule versions, HTTP requests, sites, plugins and HttpInterSync records. A rule whose
 * version was not imported is skipped. Any other rule is matched to an existing rule of the same
 * version, name and label type, then updated or saved.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

public final class DataRulesSync extends PagedXmlDataSupport implements DataHandler {

    /**
     * The fully qualified entity class name serves both as this handler's key and as the candidate
     * class in every JDOQL query built here.
     */
    public static final String CLASS_NAME = Crawler_DataRulesTable.class.getName();

    @Override
    public String getKey() {
        return CLASS_NAME;
    }

    @Override
    public String buildIdQuery(Long rulesVerId) {
        String getQuery = "select from " + getKey();
        if (rulesVerId != null) {
            getQuery += " where rulesVerId==" + rulesVerId;
        }
        return getQuery;
    }

    @Override
    public String buildIdsQuery(Long[] rulesVerIds) {
        return "select from " + getKey() + " where :p.contains(rulesVerId)";
    }

    @Override
    public void writeData(ZipWriter zipWriter, Long[] verIds, Map<String, Integer> labels,
            boolean withCookie) throws IOException, TimeBudgetExceededException {

        exportData(zipWriter, verIds, labels);
    }

    @Override
    public void importData(String xml, Long siteId, Map<String, Map<Long, Long>> archive)
            throws TimeBudgetExceededException {
        List<Crawler_DataRulesTable> rulesList = parseXmlList(xml);
        if (rulesList == null || rulesList.isEmpty()) {
            return;
        }
        DataRulesRepository rulesRepository = context.getDataRulesRepository();
        PersistenceDao persistence = context.getDao();

        for (Crawler_DataRulesTable rules : rulesList) {

            // This maps the exported version id to the id it got in this import. When either id is
            // null, the whole rule is skipped, so rule versions must be imported first.
            Long rulesVerId = getCachedId(
                    RulesVerKind.kindName, archive, rules.getRulesVerId());

            if (rules.getRulesVerId() != null && rulesVerId != null) {
                String existsQuery = buildIdQuery(rulesVerId);
                // An existing rule under the same version and name is updated in place rather than
                // duplicated; so is one under the same label type, when one is given. Escaping
                // keeps quotes and backslashes in the name from ending the string literal.
                existsQuery += " & name=='" + escapeLiteral(rules.getName()) + "'";

                if (rules.getLabelType() != null && !"".equals(rules.getLabelType())) {
                    existsQuery += " & labelType=='" + escapeLiteral(rules.getLabelType()) + "'";
                }

                List<Crawler_DataRulesTable> existsList = persistence.findByQuery(existsQuery);
                if (existsList != null && !existsList.isEmpty()) {
                    rules.setId(existsList.get(0).getId());
                } else {
                    rules.setId(null);
                }

                // An empty label type is stored as "1". This runs after the lookup, so the lookup
                // for such a rule did not filter on label type.
                if (rules.getLabelType() == null || "".equals(rules.getLabelType())) {
                    rules.setLabelType("1");
                }
                Long fetchReqId = getCachedId(
                        HttpRequestSync.CLASS_NAME, archive, rules.getFetchUrlHttpRequestId());
                if (fetchReqId != null) {
                    rules.setFetchUrlHttpRequestId(fetchReqId);
                }
                // A label-type-2 next-link rule holds a site id in its default value. If siteId is
                // 7, a default of "7" is cleared to null. A default of "9" that was imported as 15
                // becomes "15", and an unmapped id is kept. A non-numeric default throws
                // NumberFormatException, which ends the import.
                if ("2".equals(rules.getLabelType())
                        && "SYS_VAR_NEXTLINKMATCHRULES".equals(rules.getName())
                        && rules.getDefaultValue() != null && !"".equals(rules.getDefaultValue())) {
                    if (!Long.valueOf(rules.getDefaultValue()).equals(siteId)) {
                        Long linkSiteId = getCachedId(SiteTableDao.siteTableClassName,
                                archive, Long.parseLong(rules.getDefaultValue()));
                        if (linkSiteId != null) {
                            rules.setDefaultValue(String.valueOf(linkSiteId));
                        }
                    } else {
                        rules.setDefaultValue(null);
                    }
                }
                // Plugin ids and the HttpInterSync id are swapped only when a mapping exists;
                // otherwise the exported id is kept.
                Long fileSavePluginId = getCachedId(PluginKind.pluginTableName, archive,
                        rules.getFileSavePluginId());
                if (fileSavePluginId != null) {
                    rules.setFileSavePluginId(fileSavePluginId);
                }
                Long filterPluginId = getCachedId(PluginKind.pluginTableName, archive,
                        rules.getFilterPluginId());
                if (filterPluginId != null) {
                    rules.setFilterPluginId(filterPluginId);
                }
                Long httpInterId = getCachedId(
                        HttpInterSync.tableName, archive, rules.getFilterInterId());
                if (httpInterId != null) {
                    rules.setFilterInterId(httpInterId);
                }
                rules.setRulesVerId(rulesVerId);
                // The id set by the lookup above decides between saving a new rule and updating
                // the stored one.
                if (rules.getId() == null) {
                    rulesRepository.saveRule(rules);
                } else {
                    rulesRepository.updateRule(rules);

                }
            }
        }
        // The cancel check runs once, after every rule in the list has been written.
        throwIfCancelled();
    }

    @Override
    protected List<?> queryPage(PersistenceDao persistence, PersistenceManager pm,
            Long[] verIds, Map<String, Integer> labels) {

        // This returns up to 2000 rules starting at the offset stored in labels under this key;
        // e.g. offset 4000 reads rows 4000 to 5999. labels must hold that offset, or unboxing the
        // null throws NullPointerException.
        List<Crawler_DataRulesTable> ruleList = null;
        List<Crawler_DataRulesVerTable> verList = null;
        Integer dataPage = labels.get(getKey());
        if (verIds == null || verIds.length == 0) {
            verList = null;
            ruleList = persistence.doFindByQueryRange(
                    pm, buildIdQuery(null), dataPage, dataPage + 2000);
        } else {
            // The ids are matched against the siteId of rule versions. The rules of the versions
            // found are then paged.
            verList = persistence.doFindByQueryWithList(pm,
                    "select from "
                            + Crawler_DataRulesVerTable.class.getName()
                            + " where :p.contains(siteId)",
                    Arrays.asList(verIds));
            if (verList == null || verList.isEmpty()) {
                // When no version matches, this returns null rather than an empty list.
                return null;
            }
            List<Long> rulesVerIds = new ArrayList<Long>();

            for (Crawler_DataRulesVerTable ver : verList) {
                rulesVerIds.add(ver.getId());
            }
            if (rulesVerIds != null && !rulesVerIds.isEmpty()) {
                ruleList = persistence.doFindByQueryWithListRange(pm,
                        "select from " + getKey() + " where :p.contains(rulesVerId)",
                        rulesVerIds, dataPage, dataPage + 2000);
            }
        }
        return ruleList;
    }

    private static String escapeLiteral(String value) {
        // String.valueOf turns a null name into the text "null". Backslashes are doubled before
        // quotes are escaped, so the backslash added before a quote is not doubled again: a'b
        // becomes a\'b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

}
