/*
 * Serves the crawler's admin operations by delegating on each call to collaborators taken from the
 * shared AppContext. Statistics come from the counter store, and queue sizes come from the spider
 * pool. Spiders are registered and removed through the bot DAO, and settings are written to the
 * config store. Register and remove report their outcome as a map with an integer "code" and a
 * "msg" string. getDeployInfo builds the same "version", "project", "key" and "env" fields that
 * registerSpider reads from a bot's info. publishSpider sets a share flag, and clearSpiderUrls
 * removes that same flag.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlBotTable;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class CrawlerAdminService implements CrawlerAdminApi {

    /**
     * Nothing is cached in this class; every method fetches what it needs from this context at
     * call time.
     */
    private AppContext appContext;

    public CrawlerAdminService(final AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public String healthCheck() {
        return "OK";
    }

    @Override
    public String getCrawlStatsJson() {
        CrawlStats stats = new CrawlStats();

        CounterStore counterStore = this.appContext.getCounterStore();
        // The first three counters are read with a null second argument. The daily count passes a
        // yyyy-MM-dd string formatted in the configured time zone, so the day boundary follows
        // that zone.
        stats.setCrawlUrlCount(counterStore.getCount(StatisticType.FURL.name(), null));
        stats.setCrawlUrlFailureCount(counterStore.getCount(StatisticType.FURLF.name(), null));
        stats.setFileDownloadFailureCount(counterStore.getCount(StatisticType.FILES.name(), null));
        String day = DateUtil.formatDateInZone(new Date(), "yyyy-MM-dd",
                this.appContext.getSystemConfig().getTimeZone());
        stats.setCrawlUrlCountDay(
                this.appContext.getCounterStore().getCount(StatisticType.DOUT.name(), day)
        );
        return JsonUtil.toJson(stats);
    }

    @Override
    public int getPendingCount() {
        return this.appContext.getSpiderPool().getPendingCount();
    }

    @Override
    public int getRunningCount() {
        return this.appContext.getSpiderPool().getRunningCount();
    }

    @Override
    public void onShutdown() {
        //NOP
    }

    @Override
    public boolean isEnabled() {
        SystemConfig settings = this.appContext.getSystemConfig();
        return settings.isEnabled();
    }

    @Override
    public Map<String, Object> removeSpider(final String key) {
        // The returned boolean alone decides the reply: true gives code 1 "Success.", and false
        // gives code -1.
        boolean removed = this.appContext.getBotDao().removeByUrl(key);
        Integer code = 1;
        String msg = "Success.";
        if (!removed) {
            code = -1;
            msg = "Spider not exist.";
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        map.put("msg", msg);
        return map;
    }

    @Override
    public Map<String, Object> registerSpider(final String key, final String name) {
        CrawlBotDao crawlBotDao = this.appContext.getBotDao();
        // This check runs before the info lookup; any exception it raises is not caught here and
        // reaches the caller.
        crawlBotDao.checkWorks(key);
        Map<String, String> info = crawlBotDao.getBotInfo(key, name);
        // Code 0 means no check has rejected the request yet. The checks run in order and the
        // first failure wins. An "env" of "gae" gives -1; otherwise an existing bot with this url
        // gives -2. Only when both checks pass is the bot saved and the code set to 1.
        Integer code = 0;
        String msg = "";
        // Comparing from the literal means a missing "env" entry is treated as allowed rather than
        // throwing.
        if ("gae".equals(info.get("env"))) {
            code = -1;
            msg = "GAE spiders are not allowed.";
        }
        if (code == 0 && crawlBotDao.countByUrl(key) > 0) {
            code = -2;
            msg = "Spider already exist.";
        }
        if (code == 0) {
            // Only key and name are supplied here. The pool size and RPC auth passed to saveBot
            // are whatever PoolRequest holds by default, and the final argument stores the bot
            // with the flag set to false.
            PoolRequest poolRequest = new PoolRequest(null, key, null, null, name);
            poolRequest.setVersion(info.get("version"));
            poolRequest.setProject(info.get("project"));
            poolRequest.setKey(info.get("key"));
            crawlBotDao.saveBot(null,
                    key,
                    poolRequest.getPoolSize(),
                    poolRequest.getVersion(),
                    poolRequest.getProject(),
                    poolRequest.getKey(),
                    poolRequest.getRpcAuth(),
                    Boolean.FALSE);
            code = 1;
            msg = "Success.";
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        map.put("msg", msg);
        return map;
    }

    @Override
    public Long publishSpider(final PoolRequest poolRequest) {
        // The share flag is written before the pool is created, so it stays set even if createPool
        // fails.
        this.appContext.getConfigStore().putConfig("system.property.share", "true");
        return this.appContext.getPoolApi().createPool(poolRequest);
    }

    @Override
    public void clearSpiderUrls() {
        this.appContext.getConfigStore().removeConfig("system.property.share");
        CrawlBotDao crawlBotDao = this.appContext.getBotDao();
        List<Crawler_CrawlBotTable> botList = crawlBotDao.listAll();
        // A null or empty list leaves nothing to do. Each bot is marked invalid by its url rather
        // than deleted.
        if (botList != null && !botList.isEmpty()) {
            for (Crawler_CrawlBotTable bot : botList) {
                crawlBotDao.markInvalid(bot.getUrl());
            }
        }
    }

    /**
     * setConfig and putConfig make the same call and both always return true.
     */
    @Override
    public boolean setConfig(final String key, final String value) {
        this.appContext.getConfigStore().putConfig(key, value);
        return true;
    }

    @Override
    public boolean putConfig(final String key, final String value) {
        this.appContext.getConfigStore().putConfig(key, value);
        return true;
    }

    @Override
    public void setCallbackUrl(final String url) {
        this.appContext.getConfigStore().putConfig("system.property.callback", url);
    }

    @Override
    public Map<String, String> getDeployInfo() {
        String version =
                this.appContext.getSystemConfig().getProperties().getProperty("system.property.version");
        // The capacity of 3 is only a sizing hint; six entries are added and the map grows as
        // needed.
        Map<String, String> map = new HashMap<String, String>(3);
        map.put("version", version);
        map.put("hex", computeHexDigest("lib/soso-crawler-core.jar"));
        map.put("project", "CRAWLER");
        map.put("key", this.appContext.getSystemConfig().getProperties().getProperty("system.property.id"));
        map.put("owner", this.appContext.getSystemConfig().getProperties().getProperty("system.property.owner"));
        // A result of "gae" here is the value that registerSpider rejects when a bot reports it.
        if (this.appContext.isGae()) {
            map.put("env", "gae");
        } else {
            map.put("env", "java");
        }
        return map;
    }

    @Override
    public String computeHexDigest(final String resourceName) {
        return Hashes.fileDigestHex(resourceName);
    }

    @Override
    public String getJarVersion(final String jarFileName) {
        String version = null;
        JarFile jarFile = null;
        try {
            // This resolves the classpath root of ClientInfoService and URL-decodes it, turning
            // for example %20 into a space. The jar is then looked up in the parent directory of
            // that root.
            String path = ClientInfoService.class.getResource("/").getPath();
            path = URLDecoder.decode(path, "UTF-8");
            File libDir = new File(path).getParentFile();
            File file = new File(libDir, jarFileName);
            jarFile = new JarFile(file);
            Manifest manifest = jarFile.getManifest();
            if (manifest == null) {
                return null;
            }
            // The version comes from the per-entry manifest section "com/newcrawler/", not from
            // the main attributes. A missing manifest or section returns null.
            Attributes attributes = manifest.getAttributes("com/newcrawler/");
            if (attributes == null) {
                return null;
            }
            version = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
        } catch (IOException e) {
            // An IOException is logged and the method returns null, since version is still unset.
            ErrorLogger.log(e);
        } finally {
            // The finally block also runs on the early null returns, so the jar is closed on every
            // path once it is opened.
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return version;
    }

}
