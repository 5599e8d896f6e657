package app.crawler;

import com.evsaro.plugin.UrlFetchPlugin;

import java.net.Proxy;
import java.util.Map;

public interface AppContext extends ScheduleHost {

    CrawlTask getCrawlTask();

    void setCrawlTask(CrawlTask crawlTask);

    CrawlTask getParentTask();

    int getRetryCount();

    int getTimeout();

    int getThreadCount();

    int getBatchSize();

    void setDebug(boolean debug);

    void registerRules(PersistenceDao pmManager, UrlRule childRule, UrlRule parentRule);

    CrawlTaskStore getTaskStore();

    void setTaskStore(CrawlTaskStore taskStore);

    CrawlBotDao getBotDao();

    void setBotDao(CrawlBotDao botDao);

    HttpRequestStore getHttpRequestStore();

    void setHttpRequestStore(HttpRequestStore httpRequestStore);

    CrawlDataStore getCrawlDataStore();

    void setCrawlDataStore(CrawlDataStore crawlDataStore);

    CrawlDataApi getCrawlDataApi();

    void setCrawlDataApi(CrawlDataApi crawlDataApi);

    SiteCrawlService getSiteCrawlService();

    void setSiteCrawlService(SiteCrawlService siteCrawlService);

    DataRulesRepository getDataRulesRepository();

    void setDataRulesRepository(DataRulesRepository dataRulesRepository);

    CrawlDataCache getCrawlDataCache();

    void setCrawlDataCache(CrawlDataCache crawlDataCache);

    ProxyRecord getProxyRecord();

    void setProxyRecord(ProxyRecord proxySettings);

    StatisticsApi getStatisticsApi();

    void setStatisticsApi(StatisticsApi statisticsApi);

    SiteRecord getSiteRecord();

    void setSiteRecord(SiteRecord siteSettings);

    SessionContext getSessionContext();

    void setSessionContext(SessionContext sessionContext);

    DeployInfo getDeployInfo();

    void setDeployInfo(DeployInfo deploySettings);

    DeployRecord getDeployRecord();

    void setDeployRecord(DeployRecord deployActionLog);

    TaskRecord getTaskRecord();

    void setTaskRecord(TaskRecord taskActionLog);

    DeployState getDeployState();

    void setDeployState(DeployState deployState);

    CrawlDataLogDao getCrawlDataLogDao();

    void setCrawlDataLogDao(CrawlDataLogDao crawlDataLogDao);

    CrawlTask getScheduledTask();

    void setScheduledTask(CrawlTask scheduledTask);

    CrawlQueue getCrawlQueue();

    void setCrawlQueue(CrawlQueue crawlQueue);

    SiteDao getSiteDao();

    void setSiteDao(SiteDao siteDao);

    PluginDao getPluginDao();

    void setPluginDao(PluginDao pluginDao);

    HttpInterDao getHttpInterDao();

    void setHttpInterDao(HttpInterDao httpInterDao);

    DataRulesVerDao getDataRulesVerDao();

    void setDataRulesVerDao(DataRulesVerDao dataRulesVerDao);

    DeployLogService getDeployLogService();

    void setDeployLogService(DeployLogService deployLogService);

    CrawlUrlDao getCrawlUrlDao();

    void setCrawlUrlDao(CrawlUrlDao crawlUrlDao);

    ScheduleDao getScheduleDao();

    void setScheduleDao(ScheduleDao scheduleDao);

    ProxyDao getProxyDao();

    void setProxyDao(ProxyDao proxyDao);

    CookieDao getCookieDao();

    void setCookieDao(CookieDao cookieDao);

    TaskStatus getTaskStatus(Long id);

    void clearTaskStatus(Long xid);

    TaskLog getTaskLog();

    void setTaskLog(TaskLog taskLog);

    SiteInfo getSiteInfo();

    void setSiteInfo(SiteInfo siteHandler);

    BotSettings getBotSettings();

    void setBotSettings(BotSettings botSettings);

    CrawlRule getCrawlRule();

    void setCrawlRule(CrawlRule crawlRule);

    SiteUrlStore getSiteUrlStore();

    void setSiteUrlStore(SiteUrlStore siteUrlStore);

    UrlFetchPluginCache getUrlFetchPluginCache();

    void setUrlFetchPluginCache(UrlFetchPluginCache urlFetchPluginCache);

    PluginState getPluginState();

    void setPluginState(PluginState servieRuntime);

    ServiceHandle getServiceHandle();

    void setServiceHandle(ServiceHandle serviceHandle);

    PooledPlugin<UrlFetchPlugin> getPooledPlugins();

    FetchScheduler getFetchScheduler();

    void setFetchScheduler(FetchScheduler fetchScheduler);

    ResultWriter getResultWriter();

    void setResultWriter(ResultWriter resultWriter);

    IndexService getIndexService();

    void setIndexService(IndexService indexService);

    NotifyService getNotifyService();

    void setNotifyService(NotifyService notifyService);

    RuntimeInfo getRuntimeInfo();

    ServerInfo getServerInfo();

    ClusterConfig getClusterConfig();

    void setClusterConfig(ClusterConfig clusterConfig);

    RulesCache getRulesCache();

    void setRulesCache(RulesCache rulesCache);

    HttpRequestCache getHttpRequestCache();

    void setHttpRequestCache(HttpRequestCache httpRequestCache);

    HttpRequestCache getCachedRequests();

    void setCachedRequests(HttpRequestCache cachedRequests);

    UrlRule getUrlRule();

    void setUrlRule(UrlRule urlRule);

    SiteSettings getSiteSettings();

    void setSiteSettings(SiteSettings siteSettings);

    SystemConfig getSystemConfig();

    WebhookDao getWebhookDao();

    void setWebhookDao(WebhookDao webhookDao);

    CrawlTask getCrawlTaskById(Long id);

    void deleteCrawlTask(Long id);

    void clearCrawlTask(Long id);

    Map<Long, CrawlTask> getTaskMap();

    String getSpiderName();

    void setRpcAuth(String rpcAuth);

    String getRpcAuth();

    Proxy getProxy();

    void setProxy(Proxy proxy);

    ProxyConfig getProxyConfig();

    void setProxyConfig(ProxyConfig proxyConfig);

    CrawlSettings getCrawlSettings();

    void setCrawlSettings(CrawlSettings crawlSettings);

    CrawlerConfig getCrawlerConfig();

    void setCrawlerConfig(CrawlerConfig configState);

    CronRecord getCronRecord();

    void setCronRecord(CronRecord cronRecord);

    TaskConfig getTaskConfig();

    void setTaskConfig(TaskConfig taskConfig);

    PageConfig getPageConfig();

    void setPageConfig(PageConfig pageConfig);

    CookieSource getCookieSource();

    void setCookieSource(CookieSource cookieSource);

    SiteCrawlConfig getSiteCrawlConfig();

    void setSiteCrawlConfig(SiteCrawlConfig siteCrawlConfig);

    LocaleSettings getLocaleSettings();

    void setLocaleSettings(LocaleSettings localeSettings);

    CrawlDataSet getCrawlDataSet();

    void setCrawlDataSet(CrawlDataSet crawlDataSet);

    PluginSettings getPluginSettings();

    void setPluginSettings(PluginSettings pluginSettings);

    DeployCache getDeployCache();

    void setDeployCache(DeployCache deployCache);

    CrawlDataRepository getCrawlDataRepository();

    void setCrawlDataRepository(CrawlDataRepository crawlDataRepository);

    RecordStore<ConfigRecord> getConfigStore();

    void setConfigStore(RecordStore<ConfigRecord> configStore);

    RecordStore<DeployStateRecord> getDeployStateStore();

    void setDeployStateStore(RecordStore<DeployStateRecord> deployStateStore);

}
