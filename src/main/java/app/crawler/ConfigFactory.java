package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jabsorb.JSONRPCBridge;

/**
 * Builds the program's one {@link AppContext} (opening the JDO store) and starts and stops what runs beside it.
 * The data folder is the system property {@code crawler.data} (default {@code ./data}); the system property
 * {@code crawler.jdbc.url}, when set, replaces the whole connection URL.
 */
public class ConfigFactory implements ServletContextListener {

    private static final ConfigFactory INSTANCE = new ConfigFactory();

    /**
     * Guarded by the ConfigFactory class lock; set to null on shutdown, so a later getAppContext
     * builds a new context and store.
     */
    private static ServiceLocator appContext;

    /**
     * startScheduler is static synchronized, so it shares the ConfigFactory class lock with the
     * blocks below.
     */
    private static MonitoredScheduledExecutor scheduler;

    public static ConfigFactory getInstance() {
        return INSTANCE;
    }

    public AppContext getAppContext() {
        synchronized (ConfigFactory.class) {
            // Built on the first call from anywhere, not only from contextInitialized.
            if (appContext == null) {
                JdoDataStore store = new JdoDataStore();
                store.setPersistenceManagerFactory(openStore());
                appContext = new ServiceLocator(store);
            }
            return appContext;
        }
    }

    static PersistenceManagerFactory openStore() {
        Properties props = new Properties();
        // /jdo.properties must be on the classpath.
        try (InputStream in = ConfigFactory.class.getResourceAsStream("/jdo.properties")) {
            props.load(in);
        } catch (IOException e) {
            throw new DataException(e);
        }
        String url = System.getProperty("crawler.jdbc.url");
        if (url == null) {
            // The placeholder is replaced literally: "x:${crawler.data}/db" with the default
            // becomes "x:./data/db".
            url = props.getProperty("javax.jdo.option.ConnectionURL")
                    .replace("${crawler.data}", System.getProperty("crawler.data", "./data"));
        }
        props.setProperty("javax.jdo.option.ConnectionURL", url);
        return JDOHelper.getPersistenceManagerFactory(props);
    }

    /** Runs the due schedules every minute (on App Engine its cron called /_ah/cron/scheduling). */
    static synchronized void startScheduler(ScheduleRunner runner) {
        if (scheduler == null) {
            // One thread with a fixed rate: a run that overruns the minute delays the next rather
            // than overlapping it.
            scheduler = new MonitoredScheduledExecutor(1);
            // The first run comes one minute after start.
            scheduler.scheduleAtFixedRate(runner::runTasks, 1, 1, TimeUnit.MINUTES);
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // the settings stored through the services stand over those of system.properties
        Map<String, String> stored = getAppContext().getConfigStore().getAllConfigs();
        if (stored != null) {
            // The stored values are written into the live properties, so later reads see them.
            getAppContext().getSystemConfig().getProperties().putAll(stored);
        }
        ScheduleVersionUpgrade upgrade = new ScheduleVersionUpgrade();
        // Runs only when the stored version equals the upgrade's from-version; any other stored
        // version, or none, skips it.
        if (upgrade.getFromVersion().equals(getAppContext().getConfigStore().getConfig("system.property.version"))) {
            // a failed upgrade keeps the stored version, so that the next start upgrades again
            String done = upgrade.upgrade(getAppContext());
            if (done != null) {
                AppLogger.info(done);
                getAppContext().getConfigStore().putConfig("system.property.version", upgrade.getToVersion());
            }
        }
        // The default tasks are in place before the scheduler starts.
        getAppContext().getScheduleDao().initDefaultTasks();
        startScheduler(new CronScheduleRunner(getAppContext()));
        getAppContext().getTaskConfig().getPrimaryStore().reloadAll();
        // The port comes from the system property jetty.http.port, 8080 when unset.
        LocalTaskQueueService.start(Integer.getInteger("jetty.http.port", 8080));
        // These names are the JSON-RPC object names the back office calls; renaming one changes
        // what clients must call.
        JSONRPCBridge.getGlobalBridge().registerObject("spiderService", new SpiderService(getAppContext()));
        JSONRPCBridge.getGlobalBridge().registerObject("siteTaskFacade", new SiteTaskFacade(getAppContext()));
        JSONRPCBridge.getGlobalBridge().registerObject("crawlRulesService", getAppContext().getCrawlRulesApi());
        JSONRPCBridge.getGlobalBridge().registerObject("pluginConfigService", getAppContext().getPluginDao());
        JSONRPCBridge.getGlobalBridge().registerObject("httpRequestTableService",
                getAppContext().getHttpRequestStore());
        JSONRPCBridge.getGlobalBridge().registerObject("cronScheduleService", getAppContext().getScheduleDao());
        JSONRPCBridge.getGlobalBridge().registerObject("crawlLogService", getAppContext().getCrawlLogService());
        JSONRPCBridge.getGlobalBridge().registerObject("backupService", new BackupService(getAppContext()));
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        synchronized (ConfigFactory.class) {
            // The scheduler stops first, so no schedule starts against a context that is being
            // torn down.
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
            if (appContext != null) {
                appContext.getTaskConfig().getPrimaryStore().shutdown();
                ThreadPoolManager.getInstance().shutdownAll(appContext.getSystemConfig().getQueueShutdownTimeout());
                // The factory closes only after the pools have drained, since their work still
                // uses the store.
                appContext.getDao().getPersistenceManagerFactory().close();
                // A later getAppContext opens a fresh store.
                appContext = null;
            }
        }
        // last: on a JVM shutdown the local task queue's tear-down can fail
        LocalTaskQueueService.stop();
    }
}
