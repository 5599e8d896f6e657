/*
 * Declares the crawler's shared context as a single interface, with no state of its own. Its
 * getters hand out settings, such as retry count, timeouts, thread count, batch size, proxy, host
 * and paths. They also hand out the services, stores, caches and pools the crawler uses, and
 * paired setters let a caller swap an implementation in after construction. It extends
 * ScheduleHost, so any implementation must also meet that contract. It fixes no call order, and it
 * leaves to the implementing class whether a getter returns a shared instance or builds a new one.
 */
package app.crawler;

import com.evsaro.plugin.UrlFetchPlugin;

import java.net.Proxy;
import java.util.Map;

public interface AppContext extends ScheduleHost {

    /**
     * Values are typed only as Object, so a caller must cast each entry to the type it expects.
     */
    Map<String, Object> getServiceMap();

    int getRetryCount();

    /**
     * No unit is stated for this value, and it is declared apart from the connect and read
     * timeouts further down.
     */
    int getTimeout();

    int getThreadCount();

    int getBatchSize();

    /**
     * This is write-only here, because the interface declares no matching getter for the flag.
     */
    void setDebug(boolean debug);

    String getSpiderName();

    void setRpcAuth(String rpcAuth);

    String getRpcAuth();

    Proxy getProxy();

    void setProxy(Proxy proxy);

    // caches, counters, statistics and the crawl logs
    CacheManager getCacheManager();

    CounterStore getCounterStore();

    StatisticsApi getStatisticsApi();

    void setStatisticsApi(StatisticsApi statisticsApi);

    TaskRecord getTaskRecord();

    void setTaskRecord(TaskRecord taskRecord);

    CrawlDataLogDao getCrawlDataLogDao();

    void setCrawlDataLogDao(CrawlDataLogDao crawlDataLogDao);

    CrawlDataLogger getLogService();

    // task queues, messaging and the crawl queue
    void setCrawlQueue(CrawlQueue crawlQueue);

    TaskQueueConfig getTaskConfig();

    void setTaskConfig(TaskQueueConfig taskConfig);

    MessageQueue getMessageQueue();

    QueueManager getQueueManager();

    // schedules
    CronScheduleService getScheduleDao();

    void setScheduleDao(CronScheduleService scheduleDao);

    // config, session, access control
    SessionContext getSessionContext();

    void setSessionContext(SessionContext sessionContext);

    LocaleSettings getLocaleSettings();

    void setLocaleSettings(LocaleSettings localeSettings);

    ConfigStore getConfigStore();

    void setConfigStore(ConfigStore configStore);

    AccessControl getAccessControl();

    // spider pool, crawler admin API, HTTP client
    CrawlBotDao getBotDao();

    void setBotDao(CrawlBotDao botDao);

    BotSettings getBotSettings();

    void setBotSettings(BotSettings botSettings);

    SpiderPoolApi getPoolApi();

    ShareApi getShareApi();

    SpiderPool getSpiderPool();

    /**
     * This readiness flag can be set through the interface but not read back.
     */
    void setSpiderReady(boolean spiderReady);

    /** This server's base URL ({@code system.url} without the trailing slash). */
    String getHost();

    /**
     * It is declared beside getHost; this interface does not say how the two strings differ.
     */
    String getServerUrl();

    /** The context path of this server's URLs. */
    String getApiPath();

    boolean isGae();

    HttpClient getHttpClient();

    int getConnectTimeout();

    int getReadTimeout();

    // sites, rule versions, extraction rules, HTTP request profiles and plugin settings
    SiteRepository getSiteDao();

    void setSiteDao(SiteRepository siteDao);

    SiteManager getSiteTaskDao();

    DataRulesRepository getDataRulesRepository();

    void setDataRulesRepository(DataRulesRepository dataRulesRepository);

    DataRulesVerDao getDataRulesVerDao();

    void setDataRulesVerDao(DataRulesVerDao dataRulesVerDao);

    HttpRequestTableService getHttpRequestStore();

    void setHttpRequestStore(HttpRequestTableService httpRequestStore);

    /**
     * The cache is keyed by String and holds CrawlSession values. Because the setter can replace
     * the whole cache, a caller that kept the old reference would keep using the replaced one.
     */
    MemoryCache<String, CrawlSession> getHttpRequestCache();

    void setHttpRequestCache(MemoryCache<String, CrawlSession> httpRequestCache);

    PluginConfigService getPluginDao();

    void setPluginDao(PluginConfigService pluginDao);

    PluginState getPluginState();

    void setPluginState(PluginState pluginState);

    void removeSiteData(Long siteId);

    SiteUrlDao getSiteUrlStore();

    void setSiteUrlStore(SiteUrlDao siteUrlStore);

    boolean isQueryDeleteSupported();

    DeployDao getDeployDao();

    JavaScriptChecker javaScriptChecker();

    // the crawl run: site crawls, crawl-data messages, URLs and crawled data, the callback
    CrawlDataApi getCrawlDataApi();

    void setCrawlDataApi(CrawlDataApi crawlDataApi);

    DeployLogService getDeployLogService();

    void setDeployLogService(DeployLogService deployLogService);

    CrawlDataHandler getTaskQueue();

    SiteCrawlService getSiteCrawlService();

    void setSiteCrawlService(SiteCrawlService siteCrawlService);

    CrawlApiFactory getCrawlApiFactory();

    void setCrawlApiFactory(CrawlApiFactory crawlApiFactory);

    SiteValidator getSiteValidator();

    SessionKeyService getSessionKeyBuilder();

    PreviousService getCleanupService();

    FailedCrawlRecorder getFailedCrawlRecorder();

    RetryRecordService getRetryRecordService();

    CookieSource getCookieSource();

    void setCookieSource(CookieSource cookieSource);

    CallbackClient getCallbackClient();

    HttpRequestHelper getHttpRequestHelper();

    CrawlProcessor getCrawlProcessor();

    boolean isPaused();

    // the crawl engine: fetch, plugins, extraction, the crawl API and crawl forms, the file store
    CrawlDataCache getCrawlDataCache();

    void setCrawlDataCache(CrawlDataCache crawlDataCache);

    CrawlCache getCrawlCache();

    FetchApi getFetcher();

    CrawlStore getCrawlStore();

    CrawlEngine getCrawlEngine();

    /**
     * Plugin callbacks are keyed by Long, unlike the String keys of the HTTP request cache.
     */
    MemoryCache<Long, FetchCallback> getPluginStore();

    boolean getFollowRedirects();

    UrlFetchPluginCache getUrlFetchPluginCache();

    void setUrlFetchPluginCache(UrlFetchPluginCache urlFetchPluginCache);

    PluginClassLoader getPluginClassLoader();

    /**
     * It returns the same type as getPooledPlugins. The interface alone does not say whether the
     * two share an instance.
     */
    PooledPlugin<UrlFetchPlugin> createPluginPool();

    /**
     * Download recorders and retry recorders come from separate ResourcePools, so one kind can be
     * borrowed without taking from the other's pool.
     */
    ResourcePool<DownloadRecorder> getDownloadPool();

    ResourcePool<RetryDownloadRecorder> getRetryPool();

    FileSaveManager getFileSaveManager();

    FileStore getFileStore();

    // webhooks
    WebhookDao getWebhookDao();

    void setWebhookDao(WebhookDao webhookDao);

    // backup and restore
    BackupRecordDao getBackupRecordDao();

    IndexService getIndexService();

    void setIndexService(IndexService indexService);

    CrawlUrlDao getCrawlUrlDao();

    void setCrawlUrlDao(CrawlUrlDao crawlUrlDao);

    boolean isCancelled();

    PersistenceSession getTransaction();

    // deploy: crawled data to its targets, the deploy state, the per-site export settings
    CrawlTaskStore getTaskStore();

    void setTaskStore(CrawlTaskStore taskStore);

    CrawlDataStore getCrawlDataStore();

    void setCrawlDataStore(CrawlDataStore crawlDataStore);

    DeployState getDeployState();

    void setDeployState(DeployState deployState);

    CrawlDataRepository getCrawlDataRepository();

    void setCrawlDataRepository(CrawlDataRepository crawlDataRepository);

    // the rules service and the task-import servlet
    CrawlRulesApi getCrawlRulesApi();

    // the crawl-log reports of the back office
    CrawlLogApi getCrawlLogService();

    StartUrlDao getStartUrlDao();

    RuleRecordDao getRuleRecordDao();

    CrawlerProvider getCrawlExecutor();

    CrawlRule getCrawlRule();

    void setCrawlRule(CrawlRule crawlRule);

    PooledPlugin<UrlFetchPlugin> getPooledPlugins();

    void clearTaskStatus(Long crawlDataLogId);

    void deleteCrawlTask(Long id);

    void clearCrawlTask(Long id);
}
