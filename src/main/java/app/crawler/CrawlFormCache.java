package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * Builds, stores and finds the crawl forms of sites: {@link CrawlDataCache}.
 */
public interface CrawlFormCache {

    CrawlConfig getCrawlDataForm(Crawler_SiteTable site, Long rulesverId);

    /**
     * rulesverId may be null: the form service looks forms up by digest alone.
     */
    CrawlConfig findCachedForm(String digest, Long rulesverId);

    CrawlConfig getFormForSite(Crawler_SiteTable site);

    CrawlConfig getFormForRulesVer(Crawler_SiteTable site, Long rulesverId);

    CrawlConfig createForm(Crawler_SiteTable site, Long rulesverId, Long[] rulesIds);
}
