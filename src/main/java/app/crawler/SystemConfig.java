/*
 * Holds the system settings, loaded once from "/system.properties" by PropertiesLoader into a
 * lazily created singleton. Typed getters read through getProperty, which turns a missing key into
 * "". Most numeric getters use a fixed default when the value is empty and parse it otherwise.
 * setProperty and removeProperty change only the in-memory set until save writes it back to the
 * same file. If loading fails the error is logged and the set stays empty, so the getters see only
 * empty values.
 */
package app.crawler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public final class SystemConfig {
    public static final String CONFIG_FILE = "/system.properties";

    //公共配置属性
    private Properties properties = new Properties();

    /**
     * The field's initial empty Properties is what remains when loading throws, so getters never
     * meet a null set.
     */
    private SystemConfig() {
        try {
            properties = PropertiesLoader.load(CONFIG_FILE);
        } catch (IOException e) {
            //加载属性文件异常
            ErrorLogger.logError(e);
        }
    }

    /**
     * volatile makes a thread that reads a non-null instance see it fully built, which
     * double-checked locking needs.
     */
    private static volatile SystemConfig instance = null;

    /**
     * 获取SystemConfig实例
     * @return SystemConfig实例
     */
    public static SystemConfig getInstance() {
        if (instance == null) {
            synchronized (SystemConfig.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each building an instance.
                if (instance == null) {
                    instance = new SystemConfig();
                }
            }
        }

        return instance;
    }

    public int getQueueCacheSize(){
        // Unset or empty gives 1000, "500" gives 500, and a non-numeric value throws
        // NumberFormatException; the numeric getters below follow the same pattern with their own
        // defaults.
        String size = getProperty("queue.cache.size");

        if(size == null || "".equals(size)){
            return 1000;
        } else {
            return Integer.parseInt(size);
        }
    }

    public int getFileDownloadRetryTimes() {
        // The key must appear in the file spelled exactly as written here.
        String rety = getProperty("file.download.rety.times");

        if(rety == null || "".equals(rety)){
            return 1;
        } else {
            return Integer.parseInt(rety);
        }
    }

    public int getUrlFetchRedirectsTimes(){
        String times = getProperty("url.fetch.redirects.times");

        if(times == null || "".equals(times)){
            return 15;
        } else {
            return Integer.parseInt(times);
        }
    }

    public int getUrlFetchTimeout(){
        String timeout = getProperty("url.fetch.timeout");

        if(timeout == null || "".equals(timeout)){
            return 60;
        } else {
            return Integer.parseInt(timeout);
        }
    }

    public String getUrlFetchEncoding(){
        String encoding = getProperty("url.fetch.encoding");

        if(encoding == null || "".equals(encoding)){
            return "UTF-8";
        } else {
            return encoding;
        }
    }

    public int getUrlExceptionFetchTimes(){
        String times = getProperty("url.exception.fetch.times");

        if(times == null || "".equals(times)){
            return 2;
        } else {
            return Integer.parseInt(times);
        }
    }

    /**
     * This key is separate from url.fetch.redirects.times, though both default to 15.
     */
    public int getRedirectsTimes(){
        String times = getProperty("redirects.times");

        if(times == null || "".equals(times)){
            return 15;
        } else {
            return Integer.parseInt(times);
        }
    }

    public int getUrlFetchExceptionTimes() {
        String times = getProperty("url.fetch.exception.times");

        if(times == null || "".equals(times)){
            return 3;
        } else {
            return Integer.parseInt(times);
        }
    }

    /**
     * 获取队列关闭超时时间
     */
    public int getQueueShutdownTimeout() {
        String timeout = getProperty("queue.shutdown.timeout");

        if(timeout == null || "".equals(timeout)){
            return 10;
        } else {
            return Integer.parseInt(timeout);
        }
    }

    public int getDbRemoveLimit() {
        String limit = getProperty("db.remove.limit");

        if(limit == null || "".equals(limit)){
            return 1000;
        } else {
            return Integer.parseInt(limit);
        }
    }

    public String getSystemEnv() {
        // Unset keys come back as "", not null, here and in the other plain string getters.
        return getProperty("system.env");
    }

    public String getQueueStore(){
        return getProperty("queue.store");
    }

    public Map<String, String> getQueueStoreRedis(){
        String config = getProperty("queue.store.redis");

        if(config != null && !"".equals(config)){
            // The loop returns on its first entry, so only the first host:port is used, e.g.
            // "hostA:6379,hostB:6380" gives ip hostA, port 6379; unset gives null.
            String[] redis = config.split(",");

            for(int i = 0; i < redis.length;i++){
                String[] r = redis[i].split(":");

                Map<String, String> redisObj = new HashMap<String, String>();
                redisObj.put("queue.store.redis.ip",r[0]);
                redisObj.put("queue.store.redis.port",r[1]);

                return redisObj;
            }
        }

        return null;
    }

    public Map<String, String> getQueueStoreActiveMQ(){
        String mq = getProperty("queue.store.activeMQ");

        if(mq != null && !"".equals(mq)){
            Map<String, String> mqObj = new HashMap<String, String>();
            mqObj.put("queue.store.activeMQ",mq);
            return mqObj;
        }

        return null;
    }

    public Map<String, String> getJdbcConfig(){
        // Each queue.* key is copied under its jdbc-0.* name; missing keys become "" rather than
        // being left out.
        Map<String, String> jdbcConfig = new HashMap<String, String>();

        jdbcConfig.put("jdbc-0.proxool.alias",getProperty("queue.proxool.alias"));
        jdbcConfig.put("jdbc-0.proxool.driver-url",getProperty("queue.proxool.driver-url"));
        jdbcConfig.put("jdbc-0.user",getProperty("queue.user"));
        jdbcConfig.put("jdbc-0.password",getProperty("queue.password"));
        jdbcConfig.put("jdbc-0.proxool.maximum-connection-count",getProperty("queue.proxool.maximum-connection-count"));
        jdbcConfig.put("jdbc-0.proxool.minimum-connection-count",getProperty("queue.proxool.minimum-connection-count"));
        jdbcConfig.put("jdbc-0.proxool.simultaneous-build-throttle",getProperty("queue.proxool.simultaneous-build-throttle"));
        jdbcConfig.put("jdbc-0.table",getProperty("queue.table"));
        return jdbcConfig;
    }

    public String getSystemCache(){
        return getProperty("system.cache");
    }

    public Map<String, String> getSystemCacheRedis(){
        String config = getProperty("system.cache.redis");

        if(config != null && !"".equals(config)){
            // Reads the same comma and colon format as getQueueStoreRedis and likewise keeps only
            // the first entry.
            String[] redis = config.split(",");

            for(int i = 0; i < redis.length;i++){
                String[] r = redis[i].split(":");

                Map<String, String> redisObj = new HashMap<String, String>();
                redisObj.put("system.cache.redis.ip",r[0]);
                redisObj.put("system.cache.redis.port",r[1]);

                return redisObj;
            }
        }

        return null;
    }

    public String getBasePath() {
        return getProperty("base.path");
    }

    public String getContextPath() {
        return getProperty("context.path");
    }

    public Properties getProperties() {
        // The live set is returned, so callers' changes show up in every getter and in save.
        return properties;
    }

    public String getProperty(String key){
        // get returns whatever value is stored, and toString turns a non-string one into text; a
        // missing key gives "".
        Object value = properties.get(key);

        if(value == null){
            return "";
        }

        return value.toString();
    }

    public void setProperty(String key,String value){
        // The change is held in memory until save; Properties rejects a null value with
        // NullPointerException.
        properties.put(key, value);
    }

    public void save(){
        PropertiesLoader.save(CONFIG_FILE, properties);
    }
    
    public String getHttpRequestMethod(){
    		return getProperty("http.request.method");
    }
    
    public String getHttpRequestCharset(){
    		return getProperty("http.request.charset");
    }
    
    public String getHttpRequestUserAgent(){
    		return getProperty("http.request.userAgent");
    }
    
    public String getRpcAuth(){
    		return getProperty("rpc.auth");
    }
    
    public boolean isSpiderPool(){
    		// Only the exact lowercase "true" enables; "TRUE" or "yes" give false, and isEnabled
    		// works the same way.
    		return "true".equals(getProperty("spider.pool"));
    }

    public static final String HEADER_PREFIX = "http.request.header.";

    public void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * The time zone of dates and schedules; the server's zone when "time.zone" is empty.
     */
    public TimeZone getTimeZone() {
        String zone = getProperty("time.zone");
        // An unknown zone ID makes TimeZone.getTimeZone return GMT rather than fail.
        return "".equals(zone) ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }

    public String getDatePattern() {
        return getProperty("date.pattern");
    }

    public boolean isEnabled() {
        return "true".equals(getProperty("system.enabled"));
    }

    /**
     * The default request headers, a new map of the "http.request.header.NAME" properties.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // stringPropertyNames lists only keys whose key and value are both strings;
        // "http.request.header.Accept=text/html" gives {Accept=text/html}.
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(HEADER_PREFIX)) {
                headers.put(key.substring(HEADER_PREFIX.length()), properties.getProperty(key));
            }
        }
        return headers;
    }

    public String getCookie() {
        return getProperty("http.request.cookie");
    }

    public Integer getConfigInt(String key) {
        // No default applies: a missing key gives "", and Integer.valueOf("") throws
        // NumberFormatException.
        return Integer.valueOf(getProperty(key));
    }

    /**
     * The key that remote peers send back in the rpcAuth header: this server's rpc.auth.
     */
    public String getApiKey() {
        return getRpcAuth();
    }

    public String getDefaultQueueName() {
        return getProperty("queue.default.name");
    }

    public String getUrl() {
        return getProperty("system.url");
    }
}
