package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * Crawling a site: submit its crawl, take one spider step, retry a failed step: the methods of {@link SiteCrawler}.
 */
public interface SiteCrawlService {

    void startCrawl(Crawler_SiteTable site, Long delay);

    String fetchPage(CrawlParams task, String message);

    /**
     * SiteCrawlHandler calls this with FETCH_FAILED and isRetry false when the start URL's crawl
     * throws a CrawlException.
     */
    boolean retryCrawl(CrawlParams crawlParams, Long siteId, String message, Integer status, boolean isRetry);
}
