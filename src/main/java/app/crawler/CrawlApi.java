package app.crawler;

/**
 * The crawl API of a spider: queue a crawl, crawl or preview rules on a URL, fetch or ping a URL. The methods of
 * {@link CrawlService}, the spider of this program ("Self").
 */
public interface CrawlApi {

    void log(String message);

    void crawl(CrawlParams params);

    void saveCrawl(CrawlParams params);

    CrawlResult crawlWithRules(Long recordId, String rules, String url, String charset);

    CrawlResult ping(String url, CrawlSession session);

    /**
     * Like crawlWithRules, but with no record id or charset.
     */
    CrawlResult crawlPreview(String rules, String url);

    CrawlResult crawlSimple(String extra, String url);

    String getMode();

    String getProxy();

    String getUserAgent();
}
