package app.crawler;

import com.evsaro.crawler.bean.RuleBean;

import java.util.List;

/**
 * Checks the records that the rules of a rules version extracted from a page before they go to the callback: a
 * page from which nothing was extracted is an error of the rules.
 */
public class CrawlProcessor {

    public CrawlProcessResult process(Long rulesVerId, List<List<RuleBean>> rules, Long originalUrlId,
            String crawlUrl, String pageUrl, int countRules) {
        // Only countRules decides the result; rulesVerId and pageUrl serve only to fill the
        // message.
        if (countRules > 0) {
            return new CrawlProcessResult(true, null);
        }
        return new CrawlProcessResult(false, Messages.getMessage("crawl.rules.nodata", rulesVerId, pageUrl));
    }
}
