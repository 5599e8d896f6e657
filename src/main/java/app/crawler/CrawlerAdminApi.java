package app.crawler;

import java.util.Map;

/**
 * The Hessian API of {@link CrawlerAdminService}, served as {@code API202}: health, crawl statistics, the spider-pool
 * registration, config and deploy info of this crawler.
 */
public interface CrawlerAdminApi {

    String healthCheck();

    String getCrawlStatsJson();

    /**
     * getPendingCount and getRunningCount report crawl counts of this crawler.
     */
    int getPendingCount();

    int getRunningCount();

    void onShutdown();

    boolean isEnabled();

    /**
     * CrawlerRegistry passes this server's URL and API path, ending in "/", as the key.
     */
    Map<String, Object> removeSpider(String key);

    Map<String, Object> registerSpider(String key, String name);

    Long publishSpider(PoolRequest poolRequest);

    void clearSpiderUrls();

    boolean setConfig(String key, String value);

    boolean putConfig(String key, String value);

    /** Stores the URL that this crawler reports back to. */
    void setCallbackUrl(String url);

    Map<String, String> getDeployInfo();

    String computeHexDigest(String resourceName);

    String getJarVersion(String jarFileName);
}
