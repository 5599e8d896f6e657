package app.crawler;

import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of a site's default rules version, as {@link CrawlRule}s.
 */
public class RuleRecordDao {

    private final AppContext context;

    public RuleRecordDao(AppContext context) {
        this.context = context;
    }

    /** At most limit rules (all when limit is negative); an empty list when the site has no rules version. */
    public List<CrawlRule> findRules(Long siteId, int limit) {
        List<CrawlRule> rules = new ArrayList<CrawlRule>();
        Crawler_DataRulesVerTable version = context.getDataRulesVerDao().findDefault(siteId);
        if (version == null) {
            return rules;
        }
        List<Crawler_DataRulesTable> found = context.getDataRulesRepository().findRulesByVersion(siteId,
                version.getId());
        // A null result counts as no rules.
        if (found != null) {
            for (Crawler_DataRulesTable rule : found) {
                // limit 0 gives an empty list; rules keep the order found.
                if (limit >= 0 && rules.size() >= limit) {
                    break;
                }
                // Only name, label type and default value are carried over.
                rules.add(new CrawlRule(rule.getName(), rule.getLabelType(), rule.getDefaultValue()));
            }
        }
        return rules;
    }
}
