package app.crawler;

public class ServiceLocator {

    private ConfigStore configStore;

    private NetworkClient networkClient;

    private CacheStore cacheStore;

    private FileStore fileStore;

    private SessionManager sessionManager;

    private ThreadPool threadPool;

    private EventBus eventBus;

    private TaskScheduler taskScheduler;

    private HttpClientFactory httpClientFactory;

    private UrlBuilder urlBuilder;

    private RequestQueue requestQueue;

    private ResponseParser responseParser;

    private CacheView cacheView;

    private SchemaCache schemaCache;

    private ProxyConfig proxyConfig;

    private MetricsCollector metricsCollector;

    private DataStore dataStore;

    private CacheProvider cacheProvider;

    private UserAgentProvider userAgentProvider;

    private FormBuilder formBuilder;

    private TokenProvider tokenProvider;

    private LinkExtractor linkExtractor;

    private HtmlParser htmlParser;

    private HttpHeaders httpHeaders;

    private ResourceCache resourceCache;

    private Dispatcher dispatcher;

    private AuthManager authManager;

    private RetryPolicy retryPolicy;

    private CookieStore cookieStore;

    private JobScheduler jobScheduler;

    private Throttler throttler;

    private Compressor compressor;

    private Serializer serializer;

    private RequestCounter requestCounter;

    private MessageQueue messageQueue;

    private CdcsKeyValueStore cdcsKeyValueStore;

    public ServiceLocator(AppContext appContext) {
        this.userAgentProvider = new UserAgentProvider(appContext);
        this.configStore = new ConfigStore(appContext);
        this.networkClient = new NetworkClient(appContext);
        this.cacheStore = new CacheStore(appContext);
        this.fileStore = new FileStore(appContext);
        this.sessionManager = new SessionManager(appContext);
        this.threadPool = new ThreadPool(appContext);
        this.eventBus = new EventBus(appContext);
        this.taskScheduler = new TaskScheduler(appContext);
        this.httpClientFactory = new HttpClientFactory(appContext);
        this.urlBuilder = new UrlBuilderImpl(appContext);
        this.requestQueue = new RequestQueue(appContext);
        this.responseParser = new ResponseParser(appContext);
        this.cacheView = new CacheView(appContext);
        this.schemaCache = new SchemaCache(appContext);
        this.proxyConfig = new ProxyConfigImpl(appContext);
        this.metricsCollector = new MetricsCollector(appContext);
        this.dataStore = new DataStore(appContext);
        this.cacheProvider = CacheProvider.create(appContext);
        this.formBuilder = new FormBuilder(appContext);
        this.tokenProvider = new TokenProvider(appContext);
        this.linkExtractor = new LinkExtractor(appContext);
        this.htmlParser = new HtmlParser(appContext);
        this.httpHeaders = new HttpHeaders(appContext);
        this.resourceCache = new ResourceCache(appContext);
        this.dispatcher = new Dispatcher(appContext);
        this.authManager = new AuthManager(appContext);
        this.retryPolicy = new RetryPolicy(appContext);
        this.cookieStore = new CookieStore(appContext);
        this.jobScheduler = new JobScheduler(appContext);
        this.throttler = new Throttler(appContext);
        this.compressor = new Compressor(appContext);
        this.serializer = new Serializer(appContext);
        this.requestCounter = new RequestCounter(appContext);
        this.messageQueue = new MessageQueue(appContext);
        this.cdcsKeyValueStore = new CdcsKeyValueStore(appContext);
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public void setConfigStore(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    public void setNetworkClient(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }

    public CacheStore getCacheStore() {
        return cacheStore;
    }

    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public void setFileStore(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    public void setThreadPool(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public void setTaskScheduler(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    public HttpClientFactory getHttpClientFactory() {
        return httpClientFactory;
    }

    public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    public UrlBuilder getUrlBuilder() {
        return urlBuilder;
    }

    public void setUrlBuilder(UrlBuilder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public ResponseParser getResponseParser() {
        return responseParser;
    }

    public void setResponseParser(ResponseParser responseParser) {
        this.responseParser = responseParser;
    }

    public CacheView getCacheView() {
        return cacheView;
    }

    public void setCacheView(CacheView cacheView) {
        this.cacheView = cacheView;
    }

    public SchemaCache getSchemaCache() {
        return schemaCache;
    }

    public void setSchemaCache(SchemaCache schemaCache) {
        this.schemaCache = schemaCache;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public MetricsCollector getMetricsCollector() {
        return metricsCollector;
    }

    public void setMetricsCollector(MetricsCollector metricsCollector) {
        this.metricsCollector = metricsCollector;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public CacheProvider getCacheProvider() {
        return cacheProvider;
    }

    public void setCacheProvider(CacheProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
    }

    public UserAgentProvider getUserAgentProvider() {
        return userAgentProvider;
    }

    public void setUserAgentProvider(UserAgentProvider userAgentProvider) {
        this.userAgentProvider = userAgentProvider;
    }

    public FormBuilder getFormBuilder() {
        return formBuilder;
    }

    public void setFormBuilder(FormBuilder formBuilder) {
        this.formBuilder = formBuilder;
    }

    public TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    public void setTokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    public LinkExtractor getLinkExtractor() {
        return linkExtractor;
    }

    public void setLinkExtractor(LinkExtractor linkExtractor) {
        this.linkExtractor = linkExtractor;
    }

    public HtmlParser getHtmlParser() {
        return htmlParser;
    }

    public void setHtmlParser(HtmlParser htmlParser) {
        this.htmlParser = htmlParser;
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(HttpHeaders httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public ResourceCache getResourceCache() {
        return resourceCache;
    }

    public void setResourceCache(ResourceCache resourceCache) {
        this.resourceCache = resourceCache;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public void setAuthManager(AuthManager authManager) {
        this.authManager = authManager;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    public void setJobScheduler(JobScheduler jobScheduler) {
        this.jobScheduler = jobScheduler;
    }

    public Throttler getThrottler() {
        return throttler;
    }

    public void setThrottler(Throttler throttler) {
        this.throttler = throttler;
    }

    public Compressor getCompressor() {
        return compressor;
    }

    public void setCompressor(Compressor compressor) {
        this.compressor = compressor;
    }

    public Serializer getSerializer() {
        return serializer;
    }

    public void setSerializer(Serializer serializer) {
        this.serializer = serializer;
    }

    public RequestCounter getRequestCounter() {
        return requestCounter;
    }

    public void setRequestCounter(RequestCounter requestCounter) {
        this.requestCounter = requestCounter;
    }

    public MessageQueue getMessageQueue() {
        return messageQueue;
    }

    public void setMessageQueue(MessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    public CdcsKeyValueStore getCdcsKeyValueStore() {
        return cdcsKeyValueStore;
    }

    public void setCdcsKeyValueStore(CdcsKeyValueStore cdcsKeyValueStore) {
        this.cdcsKeyValueStore = cdcsKeyValueStore;
    }

}
