package app.crawler;

import com.evsaro.crawler.bean.RuleBean;
import com.evsaro.crawler.model.Crawler_DataRulesTable;

import java.util.List;

/**
 * Extraction rules of the rule versions: the methods of {@link DataRulesRepositoryImpl}.
 */
public interface DataRulesRepository {

    /**
     * Checks whether a rule name of the given label type is already used within a site's rule
     * version.
     */
    boolean isRuleNameTaken(Long siteId, Long ver, Long id, String name, String labelType);

    Crawler_DataRulesTable findRule(Long rulesVerId, String name, String labelType);

    List<Crawler_DataRulesTable> findRulesBySearchMode(Long rulesVerId, String mode);

    Long saveRule(Crawler_DataRulesTable rule);

    boolean updateRule(Crawler_DataRulesTable rule);

    boolean deleteRulesByVersion(Long verId);

    boolean deleteRules(Long siteId, Long verId, Long[] ruleIds);

    boolean reorderRules(Long siteId, Long verId, Long[] orderIds, String labelType);

    void touchVersionsByFilterPlugin(Long pid);

    void touchVersionsByFileSavePlugin(Long pid);

    void touchVersionsByFilterInter(Long iid);

    void notifyVersionChanged(Long verId);

    List<Crawler_DataRulesTable> findRulesByVersion(Long siteId, Long verId);

    /**
     * Deprecated; findRulesByVersion also narrows the rules to one version of the site.
     */
    @Deprecated
    List<Crawler_DataRulesTable> findRulesBySiteId(Long siteId);

    Crawler_DataRulesTable findRuleById(Long id);

    List<RuleBean> findRuleBeansByVersion(Long siteId, Long verId);

    List<RuleBean> findRuleBeansByIds(Long siteId, Long verId, Long[] ids);

    boolean hasRulesForSite(Long siteId);

    boolean updateValue(Long siteId, Long verId, Long id, String value, String labelType);
}
