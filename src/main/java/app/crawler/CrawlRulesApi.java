package app.crawler;

import java.util.Map;

/**
 * The rules and site-wizard service: the methods of {@link CrawlRulesService}.
 */
public interface CrawlRulesApi {

    boolean deleteRules(Long rulesId, Long ruleVerId, Long[] labelIds, String labelType);

    boolean importRules(Long siteId, Long ruleVerId, String json);

    String exportRules(Long siteId, Long ruleVer);

    String exportRulesJson(Long siteId, Long ruleVer);

    String buildRulesConfig(Long ruleId, Long ruleVer);

    /**
     * The three next-page settings arrive as strings, as the caller sent them.
     */
    boolean saveNextLinkRules(Long ruleId, Long ruleVer, String nextPageExpress, String nextPageMaxTimes,
            String nextPageMatchRules);

    Long addRule(RulesParam param);

    /**
     * createSite and updateSite both take the deployer's database connection and return their
     * results as string pairs.
     */
    Map<String, String> createSite(ImportParams params, DbConnectionConfig deployer);

    Map<String, String> updateSite(ImportParams params, DbConnectionConfig deployer);

    boolean updateRule(RulesParam param);

    boolean deleteRulesByIds(Long siteId, Long ruleVer, Long[] ids);

    String testRules(Long siteId, Long rulesVerId, String nextUrl, String cookie, Long[] ids);

    String formatTestReport(Long siteId, Long rulesVerId, String nextUrl, String cookie, Long[] ids);

    String testNextUrl(Long siteId, Long rulesVerId, String nextUrl, Long[] ids);

    String unsupportedOperation(Long siteId, Long ruleId, String js);

    boolean updateRuleValue(Long ruleId, Long ruleVersion, Long id, String newValue, String labelType);

    String fetchPageViaPlugin(Long siteId, String url, String filterRegex);

    /**
     * Takes the same inputs as testRules but returns an object for the API, not a string.
     */
    Object runRulesTestForApi(Long siteId, Long rulesVerId, String nextUrl, String cookie, Long[] ids);

    Object fetchPageForApi(Long siteId, String url, boolean isJs);
}
