/*
 * Builds every crawler service once in its constructor, passing itself to each so they can reach
 * one another through it, and then hands them out through getters, several of which can be
 * replaced through setters. The constructor also registers handlers on the message queue under
 * ActionType names and puts a few API objects into a string-keyed service map. Timeouts, retry
 * count, host, redirect and pause state are read from SystemConfig on every call, so a changed
 * setting shows up at once. The PluginState methods drop plugin pools, class loaders, file-save
 * plugins and fetched pages, so a changed plugin setting takes effect at its next use.
 */
package app.crawler;

import com.evsaro.plugin.UrlFetchPlugin;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's {@link AppContext}: creates every service with the context and hands them out.
 * {@link ConfigFactory} creates the one instance.
 */
public class ServiceLocator implements AppContext, PluginState {

    private final PersistenceDao dao;

    private final SystemConfig systemConfig;

    /**
     * Filled only in the constructor, under fixed string keys. getServiceMap returns this live
     * map, so changes made by a caller are seen by everyone.
     */
    private final Map<String, Object> serviceMap = new HashMap<String, Object>();

    /**
     * Connections go direct until setProxy replaces this.
     */
    private Proxy proxy = Proxy.NO_PROXY;

    private boolean debug;

    private final CacheManager cacheManager;

    private final CounterStore counterStore;

    private StatisticsApi statisticsApi;

    private final StatisticRecounter statisticRecounter;

    private TaskRecord taskRecord;

    private CrawlDataLogDao crawlDataLogDao;

    private final CrawlDataLogger logService;

    private TaskQueueConfig taskConfig;

    private final MessageQueue messageQueue;

    private CrawlQueue crawlQueue;

    private final CrawlQueue retryQueue;

    private final QueueManager queueManager;

    private CronScheduleService scheduleDao;

    private SessionContext sessionContext;

    private LocaleSettings localeSettings;

    private ConfigStore configStore;

    private final AccessControl accessControl;

    private CrawlBotDao botDao;

    private BotSettings botSettings;

    private final SpiderPoolApi poolApi;

    private final ShareApi shareApi;

    private final SpiderPool spiderPool;

    private boolean spiderReady;

    private final HttpClient httpClient;

    private SiteRepository siteDao;

    private final SiteManager siteTaskDao;

    private DataRulesRepository dataRulesRepository;

    private DataRulesVerDao dataRulesVerDao;

    private HttpRequestTableService httpRequestStore;

    /**
     * Field initializers like this one run before the constructor body, so these objects already
     * exist when the services built there receive this.
     */
    private MemoryCache<String, CrawlSession> httpRequestCache = new MemoryCache<String, CrawlSession>();

    private PluginConfigService pluginDao;

    private PluginState pluginState;

    private SiteUrlDao siteUrlStore;

    private final DeployDao deployDao;

    private final JavaScriptChecker javaScriptChecker;

    private CrawlDataApi crawlDataApi;

    private DeployLogService deployLogService;

    private final CrawlDataHandler taskQueue;

    private SiteCrawlService siteCrawlService;

    private CrawlApiFactory crawlApiFactory;

    private final SiteValidator siteValidator;

    private final SessionKeyService sessionKeyBuilder = new SessionKeyService();

    private final PreviousService cleanupService;

    private final FailedCrawlRecorder failedCrawlRecorder;

    private final RetryRecordService retryRecordService;

    private CookieSource cookieSource;

    private final CallbackClient callbackClient;

    private final HttpRequestHelper httpRequestHelper = new HttpRequestHelper();

    private final CrawlProcessor crawlProcessor = new CrawlProcessor();
    private CrawlDataCache crawlDataCache;

    private final CrawlCache crawlCache;

    private final FetchApi fetcher;

    private final CrawlStore crawlStore;

    private final CrawlEngine crawlEngine;

    private final MemoryCache<Long, FetchCallback> pluginStore = new MemoryCache<Long, FetchCallback>();

    private UrlFetchPluginCache urlFetchPluginCache;

    /**
     * Built over the class loader of this class. removeLibraries replaces it as a whole, and
     * getPluginClassLoader returns whichever loader is current.
     */
    private PluginClassLoader pluginClassLoader = new PluginClassLoader(ServiceLocator.class.getClassLoader());

    private final ResourcePool<DownloadRecorder> downloadPool;

    private final ResourcePool<RetryDownloadRecorder> retryPool;

    private final FileSaveManager fileSaveManager;

    private final FileStore fileStore;
    private WebhookDao webhookDao;

    private final BackupRecordDao backupRecordDao;

    private CrawlTaskStore taskStore;

    /**
     * Never assigned in the constructor, so getCrawlRule returns null until setCrawlRule is
     * called.
     */
    private CrawlRule crawlRule;

    private CrawlDataStore crawlDataStore;

    private DeployState deployState;

    private IndexService indexService;

    private CrawlUrlDao crawlUrlDao;

    private final CrawlRulesApi crawlRulesApi;

    private final CrawlLogApi crawlLogService;

    private final StartUrlDao startUrlDao;

    private final RuleRecordDao ruleRecordDao;

    private final CrawlerProvider crawlExecutor;

    /**
     * Order matters here: each service receives this while later fields are still null. A service
     * whose constructor reads a getter for a field assigned further down sees null.
     */
    public ServiceLocator(PersistenceDao dao) {
        this.dao = dao;
        // The SystemConfig singleton is kept, and the setting getters below query it on each call.
        this.systemConfig = SystemConfig.getInstance();
        this.cacheManager = new CacheManager(this);
        this.counterStore = new CounterStore(this);
        this.statisticsApi = new StatisticsRecorder(this);
        this.statisticRecounter = new StatisticRecounter(this);
        this.taskRecord = new TaskRecord(this);
        this.crawlDataLogDao = new CrawlDataLogService(this);
        this.logService = new CrawlDataLogger();
        // Reads queue.xml from the classpath root. Class.getResourceAsStream passes null when that
        // resource is missing.
        this.taskConfig = new TaskQueueConfigImpl(this, ServiceLocator.class.getResourceAsStream("/queue.xml"));
        // Must follow taskConfig, because the message queue comes from it. Every register call
        // below depends on it.
        this.messageQueue = taskConfig.getMessageQueue();
        // Two queues share one class: the default queue name, and "retry" for the retry queue.
        this.crawlQueue = new CrawlQueue(this, MessageQueue.DEFAULT_QUEUE);
        this.retryQueue = new CrawlQueue(this, "retry");
        this.queueManager = new QueueManager(this);
        this.scheduleDao = new CronScheduleService(this);

        this.sessionContext = new SessionManager(this);
        this.localeSettings = new LocaleSettings(this);
        this.configStore = new ConfigStoreImpl(this, "CRAWLER");
        this.accessControl = new AccessControl(this);
        this.serviceMap.put("API122", new ClientInfoService(this));

        this.botDao = new CrawlBotService(this);
        this.botSettings = new BotSettings();
        this.poolApi = new SpiderPoolApiImpl(this);
        this.shareApi = new ShareApi(this);
        this.spiderPool = new SpiderPool(this);
        this.httpClient = new HttpClient(this);
        this.serviceMap.put("API202", new CrawlerAdminService(this));
        // register binds an action name to the handler that receives that kind of message; here
        // StatsReporter takes WEBHOOKS.
        this.messageQueue.register(ActionType.WEBHOOKS.name(), new StatsReporter(this));

        this.siteDao = new SiteRepositoryImpl(this);
        this.siteTaskDao = new SiteManagerImpl(this);
        this.dataRulesRepository = new DataRulesRepositoryImpl(this);
        this.dataRulesVerDao = new DataRulesVerDaoImpl(this);
        this.httpRequestStore = new HttpRequestTableServiceImpl(this);
        this.pluginDao = new PluginConfigServiceImpl(this);
        this.deployDao = new DeployDao(this);
        this.javaScriptChecker = new JavaScriptChecker(this);
        this.siteUrlStore = new CrawlUrlManager(this);
        this.crawlDataApi = new CrawlDataManager(this);
        this.deployLogService = new DeployLogService(this);
        this.taskQueue = new CrawlDataHandler(this);
        // The same CrawlDataHandler both handles CRAWL_DATA messages and is returned by
        // getTaskQueue.
        this.messageQueue.register(ActionType.CRAWL_DATA.name(), taskQueue);
        this.siteCrawlService = new SiteCrawler(this);
        this.crawlApiFactory = new LocalCrawlApiFactory(this);
        this.siteValidator = new SiteValidator(this);
        this.cleanupService = new PreviousService(this);
        this.failedCrawlRecorder = new FailedCrawlRecorder(this);
        this.retryRecordService = new RetryRecordService(this);
        this.cookieSource = new SessionCookieCrawler(this);
        this.callbackClient = new HttpCallbackClient(this);
        this.messageQueue.register(ActionType.CRAWL_SITE.name(), new SiteCrawlHandler(this));
        this.messageQueue.register(ActionType.CRAWL_URL.name(), new UrlCrawlHandler(this));
        // Needs crawlApiFactory, which is assigned above; createApi is called with null here.
        this.serviceMap.put("API111", crawlApiFactory.createApi(null));
        this.crawlDataCache = new CrawlDataCache(this);
        this.crawlCache = new CrawlInfoCacheService(this);
        this.fetcher = new CrawlFetcher(this);
        this.crawlStore = new CrawlStore(this);
        this.crawlEngine = new CrawlEngine(this);
        this.urlFetchPluginCache = new UrlFetchPluginCache(this);
        // The lambda captures this, so each pooled DownloadRecorder gets the context. The retry
        // pool's recorders are made with the zero-argument constructor instead.
        this.downloadPool = new ResourcePool<DownloadRecorder>(() -> new DownloadRecorder(this));
        this.retryPool = new ResourcePool<RetryDownloadRecorder>(RetryDownloadRecorder::new);
        this.fileSaveManager = new FileSaveManager(this);
        // Assigned late: any service built above that reads getPluginState while it is being
        // constructed gets null. After this, the plugin calls run through this class's own
        // PluginState methods unless setPluginState swaps them.
        this.pluginState = this;
        this.fileStore = new FileStore(this);
        this.serviceMap.put("API110", new CrawlFormService(this));

        this.webhookDao = new WebhookStoreImpl(this);

        this.backupRecordDao = new BackupRecordDao(this);
        this.taskStore = new CrawlDataDeployer(this);
        this.crawlDataStore = new CrawlDataStore(this);
        this.deployState = new DeployState();
        this.indexService = new IndexService(this);
        this.messageQueue.register(ActionType.BACKUP.name(), new BackupExporter(this));
        this.messageQueue.register(ActionType.IMPORT.name(), new RestoreTaskImporter(this));

        this.crawlRulesApi = new CrawlRulesService(this);
        this.crawlLogService = new CrawlLogService(this);
        this.startUrlDao = new StartUrlDao(this);
        this.ruleRecordDao = new RuleRecordDao(this);
        this.crawlExecutor = new CrawlerProvider(this);
    }

    @Override
    public PersistenceDao getDao() {
        return dao;
    }

    @Override
    public SystemConfig getSystemConfig() {
        return systemConfig;
    }

    @Override
    public Map<String, Object> getServiceMap() {
        return serviceMap;
    }

    @Override
    public int getRetryCount() {
        // Uses the URL-fetch exception count setting as the retry count.
        return systemConfig.getUrlFetchExceptionTimes();
    }

    @Override
    public int getTimeout() {
        return systemConfig.getUrlFetchTimeout();
    }

    @Override
    public int getThreadCount() {
        // Asked of the runtime on each call, so the value follows the processors available at that
        // moment.
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public int getBatchSize() {
        // The batch size is the setting that limits database removals.
        return systemConfig.getDbRemoveLimit();
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public String getSpiderName() {
        return systemConfig.getProperty("spider.name");
    }

    @Override
    public void setRpcAuth(String rpcAuth) {
        // Writes into SystemConfig's properties, which getRpcAuth then reads back.
        systemConfig.setProperty("rpc.auth", rpcAuth);
    }

    /** The setting rpc.auth as it is now: a key stored at run time or at a start stands over system.properties. */
    @Override
    public String getRpcAuth() {
        return systemConfig.getRpcAuth();
    }

    @Override
    public Proxy getProxy() {
        return proxy;
    }

    @Override
    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public CounterStore getCounterStore() {
        return counterStore;
    }

    @Override
    public StatisticsApi getStatisticsApi() {
        return statisticsApi;
    }

    @Override
    public void setStatisticsApi(StatisticsApi statisticsApi) {
        this.statisticsApi = statisticsApi;
    }

    @Override
    public StatisticRecounter getStatisticRecounter() {
        return statisticRecounter;
    }

    @Override
    public TaskRecord getTaskRecord() {
        return taskRecord;
    }

    @Override
    public void setTaskRecord(TaskRecord taskRecord) {
        this.taskRecord = taskRecord;
    }

    @Override
    public CrawlDataLogDao getCrawlDataLogDao() {
        return crawlDataLogDao;
    }

    @Override
    public void setCrawlDataLogDao(CrawlDataLogDao crawlDataLogDao) {
        this.crawlDataLogDao = crawlDataLogDao;
    }

    @Override
    public CrawlDataLogger getLogService() {
        return logService;
    }

    @Override
    public TaskQueueConfig getTaskConfig() {
        return taskConfig;
    }

    @Override
    public void setTaskConfig(TaskQueueConfig taskConfig) {
        this.taskConfig = taskConfig;
    }

    @Override
    public CrawlQueue getCrawlQueue() {
        return crawlQueue;
    }

    @Override
    public void setCrawlQueue(CrawlQueue crawlQueue) {
        this.crawlQueue = crawlQueue;
    }

    @Override
    public CrawlQueue getRetryQueue() {
        return retryQueue;
    }

    @Override
    public MessageQueue getMessageQueue() {
        return messageQueue;
    }

    @Override
    public QueueManager getQueueManager() {
        return queueManager;
    }

    @Override
    public CronScheduleService getScheduleDao() {
        return scheduleDao;
    }

    @Override
    public void setScheduleDao(CronScheduleService scheduleDao) {
        this.scheduleDao = scheduleDao;
    }

    @Override
    public SessionContext getSessionContext() {
        return sessionContext;
    }

    @Override
    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    @Override
    public LocaleSettings getLocaleSettings() {
        return localeSettings;
    }

    @Override
    public void setLocaleSettings(LocaleSettings localeSettings) {
        this.localeSettings = localeSettings;
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    @Override
    public void setConfigStore(ConfigStore configStore) {
        this.configStore = configStore;
    }

    @Override
    public AccessControl getAccessControl() {
        return accessControl;
    }

    @Override
    public CrawlBotDao getBotDao() {
        return botDao;
    }

    @Override
    public void setBotDao(CrawlBotDao botDao) {
        this.botDao = botDao;
    }

    @Override
    public BotSettings getBotSettings() {
        return botSettings;
    }

    @Override
    public void setBotSettings(BotSettings botSettings) {
        this.botSettings = botSettings;
    }

    @Override
    public SpiderPoolApi getPoolApi() {
        return poolApi;
    }

    @Override
    public ShareApi getShareApi() {
        return shareApi;
    }

    @Override
    public SpiderPool getSpiderPool() {
        return spiderPool;
    }

    @Override
    public void setSpiderReady(boolean spiderReady) {
        this.spiderReady = spiderReady;
    }

    @Override
    public String getHost() {
        String url = systemConfig.getUrl();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public String getServerUrl() {
        return getHost();
    }

    @Override
    public String getApiPath() {
        return systemConfig.getContextPath();
    }

    @Override
    public boolean isGae() {
        // The literal is the receiver, so a null environment gives false instead of throwing.
        return "gae".equals(systemConfig.getSystemEnv());
    }

    @Override
    public HttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public int getConnectTimeout() {
        // The setting is in seconds and this returns milliseconds: 30 gives 30000. getTimeout
        // returns the raw seconds.
        return systemConfig.getUrlFetchTimeout() * 1000;
    }

    @Override
    public int getReadTimeout() {
        // Uses the same setting and conversion as the connect timeout.
        return systemConfig.getUrlFetchTimeout() * 1000;

    }

    @Override
    public SiteRepository getSiteDao() {
        return siteDao;
    }

    @Override
    public void setSiteDao(SiteRepository siteDao) {
        this.siteDao = siteDao;
    }

    @Override
    public SiteManager getSiteTaskDao() {
        return siteTaskDao;
    }

    @Override
    public DataRulesRepository getDataRulesRepository() {
        return dataRulesRepository;
    }

    @Override
    public void setDataRulesRepository(DataRulesRepository dataRulesRepository) {
        this.dataRulesRepository = dataRulesRepository;
    }

    @Override
    public DataRulesVerDao getDataRulesVerDao() {
        return dataRulesVerDao;
    }

    @Override
    public void setDataRulesVerDao(DataRulesVerDao dataRulesVerDao) {
        this.dataRulesVerDao = dataRulesVerDao;
    }

    @Override
    public HttpRequestTableService getHttpRequestStore() {
        return httpRequestStore;
    }

    @Override
    public void setHttpRequestStore(HttpRequestTableService httpRequestStore) {
        this.httpRequestStore = httpRequestStore;
    }

    @Override
    public MemoryCache<String, CrawlSession> getHttpRequestCache() {
        return httpRequestCache;
    }

    @Override
    public void setHttpRequestCache(MemoryCache<String, CrawlSession> httpRequestCache) {
        this.httpRequestCache = httpRequestCache;
    }

    @Override
    public PluginConfigService getPluginDao() {
        return pluginDao;
    }

    @Override
    public void setPluginDao(PluginConfigService pluginDao) {
        this.pluginDao = pluginDao;
    }

    @Override
    public PluginState getPluginState() {
        return pluginState;
    }

    @Override
    public void setPluginState(PluginState pluginState) {
        this.pluginState = pluginState;
    }

    /**
     * Drops the URL-fetch plugin pool of the setting and the loaded plugin classes; the sites that fetch through it
     * build their crawl forms anew, so their next crawl loads the setting's jar as it is now.
     */
    @Override
    public void removeHandler(Long pluginConfigId) {
        // The pool is released and the sites are touched before the class loader is replaced, so
        // the next crawl builds a new pool with newly loaded classes.
        urlFetchPluginCache.release(pluginConfigId);
        siteDao.touchSitesByUrlfetchPlugin(pluginConfigId);
        removeLibraries(pluginConfigId);
    }

    /** The plugin jars are loaded again, into a new class loader, at their next use. */
    @Override
    public void removeLibraries(Long pluginConfigId) {
        // The id is not used: the whole loader is replaced, so the classes of every plugin load
        // again, not only this setting's.
        pluginClassLoader = new PluginClassLoader(ServiceLocator.class.getClassLoader());
    }

    /** The file-save plugins make their instances anew. */
    @Override
    public void removeFiles(Long pluginConfigId) {
        // The id is not used here either; all file-save plugins are released.
        fileSaveManager.releasePlugins();
    }

    /** The page that the setting's plugin fetched last. */
    @Override
    public void removeHandlerData(Long pluginConfigId) {
        pluginStore.remove(pluginConfigId);
    }

    /** Drops the site's crawl forms held in memory and in the store. */
    @Override
    public void removeSiteData(Long siteId) {
        // Delegates the eviction to the cache manager, keyed by site id.
        cacheManager.evictSite(siteId);
    }

    @Override
    public SiteUrlDao getSiteUrlStore() {
        return siteUrlStore;
    }

    @Override
    public void setSiteUrlStore(SiteUrlDao siteUrlStore) {
        this.siteUrlStore = siteUrlStore;
    }

    /** The cleanups delete by range over a select: JDOQL bulk deletes are not used. */
    @Override
    public boolean isQueryDeleteSupported() {
        return true;
    }

    @Override
    public DeployDao getDeployDao() {
        return deployDao;
    }

    @Override
    public JavaScriptChecker javaScriptChecker() {
        return javaScriptChecker;
    }

    @Override
    public CrawlDataApi getCrawlDataApi() {
        return crawlDataApi;
    }

    @Override
    public void setCrawlDataApi(CrawlDataApi crawlDataApi) {
        this.crawlDataApi = crawlDataApi;
    }

    @Override
    public DeployLogService getDeployLogService() {
        return deployLogService;
    }

    @Override
    public void setDeployLogService(DeployLogService deployLogService) {
        this.deployLogService = deployLogService;
    }

    @Override
    public CrawlDataHandler getTaskQueue() {
        return taskQueue;
    }

    @Override
    public SiteCrawlService getSiteCrawlService() {
        return siteCrawlService;
    }

    @Override
    public void setSiteCrawlService(SiteCrawlService siteCrawlService) {
        this.siteCrawlService = siteCrawlService;
    }

    @Override
    public CrawlApiFactory getCrawlApiFactory() {
        return crawlApiFactory;
    }

    @Override
    public void setCrawlApiFactory(CrawlApiFactory crawlApiFactory) {
        this.crawlApiFactory = crawlApiFactory;
    }

    @Override
    public SiteValidator getSiteValidator() {
        return siteValidator;
    }

    @Override
    public SessionKeyService getSessionKeyBuilder() {
        return sessionKeyBuilder;
    }

    @Override
    public PreviousService getCleanupService() {
        return cleanupService;
    }

    @Override
    public FailedCrawlRecorder getFailedCrawlRecorder() {
        return failedCrawlRecorder;
    }

    @Override
    public RetryRecordService getRetryRecordService() {
        return retryRecordService;
    }

    @Override
    public CookieSource getCookieSource() {
        return cookieSource;
    }

    @Override
    public void setCookieSource(CookieSource cookieSource) {
        this.cookieSource = cookieSource;
    }

    @Override
    public CallbackClient getCallbackClient() {
        return callbackClient;
    }

    @Override
    public HttpRequestHelper getHttpRequestHelper() {
        return httpRequestHelper;
    }

    @Override
    public CrawlProcessor getCrawlProcessor() {
        return crawlProcessor;
    }

    /** Crawls pause while the system is disabled (system.enabled). */
    @Override
    public boolean isPaused() {
        return !systemConfig.isEnabled();
    }

    @Override
    public CrawlDataCache getCrawlDataCache() {
        return crawlDataCache;
    }

    @Override
    public void setCrawlDataCache(CrawlDataCache crawlDataCache) {
        this.crawlDataCache = crawlDataCache;
    }

    @Override
    public CrawlCache getCrawlCache() {
        return crawlCache;
    }

    @Override
    public FetchApi getFetcher() {
        return fetcher;
    }

    @Override
    public CrawlStore getCrawlStore() {
        return crawlStore;
    }

    @Override
    public CrawlEngine getCrawlEngine() {
        return crawlEngine;
    }

    /** The last redirected fetch of each URL-fetch plugin setting. */
    @Override
    public MemoryCache<Long, FetchCallback> getPluginStore() {
        return pluginStore;
    }

    /** Redirects are followed unless url.fetch.redirects.times is 0. */
    @Override
    public boolean getFollowRedirects() {
        return systemConfig.getUrlFetchRedirectsTimes() > 0;
    }

    @Override
    public UrlFetchPluginCache getUrlFetchPluginCache() {
        return urlFetchPluginCache;
    }

    @Override
    public void setUrlFetchPluginCache(UrlFetchPluginCache urlFetchPluginCache) {
        this.urlFetchPluginCache = urlFetchPluginCache;
    }

    @Override
    public PluginClassLoader getPluginClassLoader() {
        return pluginClassLoader;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PooledPlugin<UrlFetchPlugin> createPluginPool() {
        // Returns a new pool on every call, and getPooledPlugins calls this, so callers never
        // share a pool object through it.
        return new UrlFetchPluginPool(this);
    }

    @Override
    public ResourcePool<DownloadRecorder> getDownloadPool() {
        return downloadPool;
    }

    @Override
    public ResourcePool<RetryDownloadRecorder> getRetryPool() {
        return retryPool;
    }

    @Override
    public FileSaveManager getFileSaveManager() {
        return fileSaveManager;
    }

    @Override
    public FileStore getFileStore() {
        return fileStore;
    }

    @Override
    public WebhookDao getWebhookDao() {
        return webhookDao;
    }

    @Override
    public void setWebhookDao(WebhookDao webhookDao) {
        this.webhookDao = webhookDao;
    }

    @Override
    public BackupRecordDao getBackupRecordDao() {
        return backupRecordDao;
    }

    @Override
    public IndexService getIndexService() {
        return indexService;
    }

    @Override
    public void setIndexService(IndexService indexService) {
        this.indexService = indexService;
    }

    /** Made on first use: a table handler takes the context from {@link ConfigFactory}. */
    @Override
    public synchronized CrawlUrlDao getCrawlUrlDao() {
        // Synchronized, so threads that race on the first call get a single instance. Setting null
        // through setCrawlUrlDao makes the next call build a new one.
        if (crawlUrlDao == null) {
            crawlUrlDao = new CrawlUrlDao();
        }
        return crawlUrlDao;
    }

    @Override
    public void setCrawlUrlDao(CrawlUrlDao crawlUrlDao) {
        this.crawlUrlDao = crawlUrlDao;
    }

    /** The running task's time budget (task.time.budget seconds from its start) is used up. */
    @Override
    public boolean isCancelled() {
        // A start of 0 or less means no start was recorded, so the task is never cancelled.
        long start = RequestContext.getInstance().getStartTime();
        // The * 1000L turns budget seconds into long milliseconds without int overflow. With a
        // budget of 60, the result turns true once more than 60000 ms have passed since the start.
        return start > 0 && System.currentTimeMillis() - start > systemConfig.getConfigInt("task.time.budget") * 1000L;
    }

    /**
     * The thread's open session as a nested one: the store commits each of its calls, so its commit ends only a
     * transaction begun on it.
     */
    @Override
    public PersistenceSession getTransaction() {
        // The wrapper is built from the session's manager while the session is still open; only
        // then is the provider's session closed.
        PersistenceSession session = SpiderSessionProvider.getInstance().getSession(dao.getPersistenceManagerFactory());
        PersistenceSession transaction = new CachedPersistenceSession(session.getManager());
        session.close();
        return transaction;
    }

    @Override
    public CrawlTaskStore getTaskStore() {
        return taskStore;
    }

    @Override
    public void setTaskStore(CrawlTaskStore taskStore) {
        this.taskStore = taskStore;
    }

    @Override
    public CrawlDataStore getCrawlDataStore() {
        return crawlDataStore;
    }

    @Override
    public void setCrawlDataStore(CrawlDataStore crawlDataStore) {
        this.crawlDataStore = crawlDataStore;
    }

    @Override
    public DeployState getDeployState() {
        return deployState;
    }

    @Override
    public void setDeployState(DeployState deployState) {
        this.deployState = deployState;
    }

    @Override
    public CrawlDataRepository getCrawlDataRepository() {
        // Backed by the same field as getCrawlDataStore, so both getters return one object.
        return crawlDataStore;
    }

    @Override
    public void setCrawlDataRepository(CrawlDataRepository crawlDataRepository) {
        // The cast throws ClassCastException for a repository that is not a CrawlDataStore. A
        // successful set also changes getCrawlDataStore.
        this.crawlDataStore = (CrawlDataStore) crawlDataRepository;
    }

    @Override
    public CrawlRulesApi getCrawlRulesApi() {
        return crawlRulesApi;
    }

    @Override
    public CrawlLogApi getCrawlLogService() {
        return crawlLogService;
    }

    @Override
    public StartUrlDao getStartUrlDao() {
        return startUrlDao;
    }

    @Override
    public RuleRecordDao getRuleRecordDao() {
        return ruleRecordDao;
    }

    @Override
    public CrawlerProvider getCrawlExecutor() {
        return crawlExecutor;
    }

    @Override
    public CrawlRule getCrawlRule() {
        return crawlRule;
    }

    @Override
    public void setCrawlRule(CrawlRule crawlRule) {
        this.crawlRule = crawlRule;
    }

    @Override
    public PooledPlugin<UrlFetchPlugin> getPooledPlugins() {
        return createPluginPool();
    }

    /** Drops the crawl log cached for the task's log id. */
    @Override
    public void clearTaskStatus(Long crawlDataLogId) {
        // Only the cached log entry is removed, through cacheManager.getLogs().
        cacheManager.getLogs().remove(crawlDataLogId);
    }

    @Override
    public void deleteCrawlTask(Long id) {
        // Deleting a task only clears the cached log, using the task id as the log id.
        clearTaskStatus(id);
    }

    @Override
    public void clearCrawlTask(Long id) {
        // Same as deleteCrawlTask: only the cached log under this id is cleared.
        clearTaskStatus(id);
    }
}
