package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataExportTable;

import java.util.List;
import java.util.Map;

/**
 * The per-site export settings of crawled data by type (e.g. "rss"): the methods of {@code CrawlDataStore}.
 */
public interface CrawlDataRepository {

    /**
     * Saves the name-value map of the type for the site and rules version.
     */
    void saveValues(Long siteId, Long rulesVerId, String type, Map<String, String> datas);

    List<Crawler_CrawlDataExportTable> queryByType(Long siteId, String type);

    Map<String, String> getValueMap(Long siteId, String type);

    /**
     * Drops the cached values of the site and type.
     */
    void evictCache(Long siteId, String type);
}
