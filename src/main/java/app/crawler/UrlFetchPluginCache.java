/*
 * Keeps one pool of URL-fetch plugin instances per plugin id and runs fetches through it.
 * fetchWithPlugin creates and initializes a pool on the first use of an id, borrows an instance,
 * executes it with the request data and returns it to the pool. It then copies content, final URL,
 * cookies, encoding and exception URLs into the callback. release and releaseAll shut pools down
 * and drop them from the map, so the next fetch for that id builds a new pool.
 */
package app.crawler;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.evsaro.plugin.UrlFetchPlugin;
import com.evsaro.plugin.bo.HttpCookieBo;
import com.evsaro.plugin.bo.UrlFetchPluginBo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UrlFetchPluginCache {
    private AppContext context;
    /**
     * A concurrent map lets fetches look up pools without holding a lock.
     */
    private final Map<Long, PooledPlugin<UrlFetchPlugin>> pluginsById = new ConcurrentHashMap<Long, PooledPlugin<UrlFetchPlugin>>();
    /**
     * Equal id strings intern to one instance, which gives a lock object per plugin id; weak
     * references let unused keys be collected.
     */
    private Interner<String> keyInterner = Interners.newWeakInterner();

    public UrlFetchPluginCache(AppContext context) {
        this.context = context;
    }

    public synchronized void releaseAll() {
        for(Long pluginId : pluginsById.keySet()) {
            PooledPlugin<UrlFetchPlugin> pluginPool = pluginsById.get(pluginId);
            try {
                pluginPool.shutdown();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        pluginsById.clear();
    }

    public synchronized void release(Long pluginId) {
        PooledPlugin<UrlFetchPlugin> pluginPool = pluginsById.get(pluginId);
        if (pluginPool == null) {
            return;
        }

        try {
            pluginPool.shutdown();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // The pool is removed even if shutdown threw, so a broken pool is not reused.
        pluginsById.remove(pluginId);
    }

    public void fetchWithPlugin(FetchCallback fetchCallback, FetchRequest fetchRequest, String url, String proxyUrl, Map<String, String> headers, String cookies,
                                      String pageParams, List<HttpCookieBo> loginCookies) {

        final String className = fetchRequest.getClassName();
        final Map<String, String> configProperties = fetchRequest.getParams();
        final String pluginPath = fetchRequest.getPluginPath();
        final String[] extraJars = fetchRequest.getExtraJars();

        PooledPlugin<UrlFetchPlugin> pluginPool = pluginsById.get(fetchRequest.getPluginId());
        if(pluginPool == null) {
            // Lock per plugin id so each pool is created only once
            synchronized (keyInterner.intern(fetchRequest.getPluginId().toString())) {
                pluginPool = pluginsById.get(fetchRequest.getPluginId());
                if(pluginPool == null) {
                    // The second lookup inside the lock stops two threads that both saw null from
                    // building two pools; the pool is stored only after initialize, so other
                    // threads never get an uninitialized one.
                    pluginPool = context.createPluginPool();
                    pluginPool.initialize(pluginPath, extraJars, className);
                    pluginsById.put(fetchRequest.getPluginId(), pluginPool);
                }
            }
        }

        UrlFetchPlugin urlFetchPlugin = null;
        try {
            urlFetchPlugin = pluginPool.borrowObject();
            pluginPool.logPoolStats();
        } catch (Throwable e) {
            pluginPool.logPoolStats();
            // A failed borrow clears the pool, logging stats before and after, and reports the
            // error through the callback without fetching.
            pluginPool.clearPool();
            pluginPool.logPoolStats();
            ErrorLogger.logThrowable(e);
            fetchCallback.setError(e.toString());
            return;
        }

        Map<String, Object> result = null;
        try {
            UrlFetchPluginBo urlFetchPluginBo = new UrlFetchPluginBo(configProperties, headers, url, proxyUrl, loginCookies, cookies, pageParams);
            result = urlFetchPlugin.execute(urlFetchPluginBo);
        } catch (Throwable e) {
            // An execution failure is only logged; result stays null, so the callback gets no
            // body, error or encoding.
            ErrorLogger.logThrowable(e);
        } finally {
            if (urlFetchPlugin != null) {
                pluginPool.returnObject(urlFetchPlugin);
            }
        }

        if (result != null) {
            if (result.containsKey("encoding")) {
                fetchCallback.setEncoding((String) result.get("encoding"));
            }

            List<String> returnedCookies = (List<String>) result.get("cookies");
            if (returnedCookies != null && !returnedCookies.isEmpty()) {
                fetchCallback.setCookies(CookieListUtils.normalize(returnedCookies));
            }
            fetchCallback.setBody((String) result.get("content"));
            fetchCallback.setFinalUrl((String) result.get("realURL"));
            List<String> exceptions = (List<String>) result.get("exceptionURL");
            if (exceptions != null && !exceptions.isEmpty()) {
                String exceptionText = Messages.getString("fetch.url.plugin.exception");
                for(String item: exceptions) {
                    // Two exception URLs a and b give: header message, CRLF, a, CRLF, b, CRLF,
                    // description message.
                    exceptionText += "\r\n" + item;
                }
                exceptionText += "\r\n" + Messages.getString("fetch.url.plugin.exception.desc");
                fetchCallback.setError(exceptionText);
            }

            // Encoding detection runs only when the plugin returned a result but no encoding; the
            // context timeout is multiplied by 1000, so 30 becomes 30000.
            if (fetchCallback.getEncoding() == null) {
                fetchCallback.setEncoding(context.getHttpClient().detectEncoding(context.getSystemConfig(), url, context.getTimeout() * 1000));
            }
        }
    }

}
