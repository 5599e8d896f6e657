package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;

import java.util.List;

/**
 * The URLs of the sites: the methods of {@code CrawlUrlManager}.
 */
public interface SiteUrlDao {

    boolean saveUrls(String url, Long siteId, String data);

    String getUrlById(Long id);

    Crawler_CrawlUrlTable findById(Long id);

    Crawler_CrawlUrlTable findByUrl(Long siteId, String url);

    /**
     * SiteCrawlHandler passes the crawl's task id as logId, with null origin and action.
     * StartUrlDao passes null for all three.
     */
    boolean addUrl(String url, Long siteId, Long logId, Long originId, String logAction);

    int deleteUrls(Long siteId, String[] urls);

    int deleteUrl(Long siteId, String url);

    boolean removeUrl(Crawler_CrawlUrlTable crawlUrl);

    boolean hasUrls(Long siteId);

    Crawler_CrawlUrlTable updateStatus(Long urlId, Integer status);

    Crawler_CrawlUrlTable resetUrlStatus(Long urlId, Integer status);

    Crawler_CrawlUrlTable updateUrl(Crawler_CrawlUrlTable crawlUrl);

    List<Crawler_CrawlUrlTable> findUrls(Long siteId, String url, String status, Integer startPos, Integer limit);

    int countUrls(Long siteId, String url, String status);

    List<Crawler_CrawlUrlTable> findValidUrls(Long siteId, int offset, int limit);
}
