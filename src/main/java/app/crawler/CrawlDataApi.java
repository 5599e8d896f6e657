package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The crawled data: the methods of {@code CrawlDataManager}.
 */
public interface CrawlDataApi {

    Crawler_CrawlDataTable getCrawlData(Long id);

    Crawler_CrawlDataTable loadDetachedData(Long id);

    List<Crawler_CrawlDataTable> listPendingData(Long siteId, int fromIndex, int toIndex);

    List<Crawler_CrawlDataTable> listDataByIds(Long[] dataIds);

    String getSiteNameCached(Map<Long, String> names, Long siteId);

    boolean saveItems(Crawler_SiteTable site, Crawler_CrawlUrlTable urlTable, Long fkId, String fkUrl,
            String crawlUrl, String json, Integer isDownload, Integer groupId, Long channelId, String exportQueueName,
            Long fetchId, boolean loadLink, int maxFetchCount, int fetchedCount);

    /**
     * Digests are looked up within one site, so the same digest in two sites names two rows.
     */
    Crawler_CrawlDataTable findByDigest(Long siteId, String digest);

    boolean existsByDigest(Long siteId, String digest);

    /**
     * Every column of the new row is passed in; nothing is derived from the others.
     */
    Crawler_CrawlDataTable createCrawlData(Long fkId, String data, String fkUrl, String md5Digest, Long siteId,
            Integer status, Date createDate, Long fetchId, String checkLog, Integer fetchTimes, Integer orderIndex);

    Crawler_CrawlDataTable getLatestData(Long siteId);

    List<Crawler_CrawlDataTable> listDataByTime(Long siteId, Integer offset, Integer size, Date dateFrom,
            Date dateTo);

    /**
     * Appends the same deploy log as appendDeployLogByTable, but loads the row by id.
     */
    void appendDeployLog(Long id, Long fetchId, int status);

    void appendDeployLogByTable(Crawler_CrawlDataTable crawlData, Long fetchId, int status);

    void setDeployLog(Crawler_CrawlDataTable crawlData, String info);
}
