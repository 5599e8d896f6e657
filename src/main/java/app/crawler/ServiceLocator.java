package app.crawler;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's {@link AppContext}: creates every service with the context and hands them out.
 * {@link ConfigFactory} creates the one instance.
 */
public class ServiceLocator implements AppContext {

    private final PersistenceDao dao;

    private final SystemConfig systemConfig;

    private final Map<String, Object> serviceMap = new HashMap<String, Object>();

    private String rpcAuth;

    private Proxy proxy = Proxy.NO_PROXY;

    private boolean debug;

    private SessionContext sessionContext;

    private LocaleSettings localeSettings;

    private ConfigBuilder configStore;

    private final AccessControl accessControl;

    public ServiceLocator(PersistenceDao dao) {
        this.dao = dao;
        this.systemConfig = SystemConfig.getInstance();
        this.rpcAuth = systemConfig.getRpcAuth();
        this.sessionContext = new SessionManager(this);
        this.localeSettings = new LocaleSettings(this);
        this.configStore = new ConfigBuilderImpl(this, "CRAWLER");
        this.accessControl = new AccessControl(this);
        this.serviceMap.put("API122", new ClientInfoService(this));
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
        return systemConfig.getUrlFetchExceptionTimes();
    }

    @Override
    public int getTimeout() {
        return systemConfig.getUrlFetchTimeout();
    }

    @Override
    public int getThreadCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public int getBatchSize() {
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
        this.rpcAuth = rpcAuth;
    }

    @Override
    public String getRpcAuth() {
        return rpcAuth;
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
    public ConfigBuilder getConfigStore() {
        return configStore;
    }

    @Override
    public void setConfigStore(ConfigBuilder configStore) {
        this.configStore = configStore;
    }

    @Override
    public AccessControl getAccessControl() {
        return accessControl;
    }
}
