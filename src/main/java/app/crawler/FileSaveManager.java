/*
 * Runs file-save plugins that download files referenced in crawled pages and rewrite their links,
 * and retries stored downloads. Both entry points resolve the plugin class through the context's
 * plugin class loader, loading the request's extra jars when the first lookup fails. They then
 * create a fresh instance per call, or reuse one instance per class name from pluginCache when the
 * request's plugin.is.threadsafe parameter is true, until releasePlugins clears it.
 * runFileSavePlugin calls the plugin once per regex match with a pooled download recorder.
 * retryFileDownload calls it once for a stored status row with a pooled retry recorder.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_FileDownloadStatusTable;
import com.evsaro.plugin.FileSavePlugin;
import com.evsaro.plugin.bo.FileSavePluginBo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

/**
 * Management class for plugin run & file downloads
 */
public final class FileSaveManager {
    
    private AppContext context;
    
    /** Plugin cache, only for thread-safe mode */
    private final Map<String, FileSavePlugin> pluginCache = new ConcurrentHashMap<String, FileSavePlugin>();
    
    public FileSaveManager(AppContext context) {
        this.context = context;
    }
    
    /** Drops the shared instances of thread-safe plugins. */
    public void releasePlugins() {
        // Clears under the same lock that guards creation in both run methods, so it cannot
        // interleave with a check-and-put; a run that already holds an instance keeps using it.
        synchronized (pluginCache) {
            pluginCache.clear();
        }
    }
    
    /**
     * Returns html with each matched file URL replaced by the plugin's result, or html unchanged
     * when the class cannot be loaded or instantiated. regex selects the file URLs and baseUrl
     * resolves relative ones; a null baseUrl leaves every match as it is.
     */
    public String runFileSavePlugin(FetchRequest request, String html, String regex, final String baseUrl, 
            final String subDir, final Long siteId, final Long taskId) {
        
        final String className = request.getClassName();
        final Map<String, String> params = request.getParams();
        final String pluginPath = request.getPluginPath();
        final String[] extraJars = request.getExtraJars();
        
        // 1. Load class
        Class<?> pclass = null;
        PluginClassLoader loader = context.getPluginClassLoader();
        try {
            pclass = loader.loadClass(className);
        } catch (ClassNotFoundException ignore) {}
        
        // Class not loaded yet: load the extra jars and try again
        if (pclass == null) {
            // basePath is pluginPath up to the character before "plugin/", e.g.
            // "/opt/app/plugin/p.jar" gives indexOf 9 and "/opt/app"; each extra jar name is
            // appended to it as it stands. A path without "plugin/" makes substring(0, -2) throw
            // StringIndexOutOfBoundsException.
            String basePath = pluginPath.substring(0, pluginPath.indexOf("plugin/") - 1);
            
            // Load the jar if need
            if (extraJars != null && extraJars.length > 0) {
                for (String jar : extraJars) {
                    loader.loadJar(context, basePath + jar);
                }
            }
            
            try {
                pclass = loader.loadClass(className);
            } catch (ClassNotFoundException ignore) {}
            
            if (pclass == null) {
                // A class still missing after the jars are loaded is logged against the site, and
                // the page comes back unchanged.
                context.getLogService().writeLog(siteId, LogType.LOGS.name(), Messages.getMessage("plugin.file.save.errors"));
                return html;
            }
        }
        
        // 2. Check is plugin thread safe
        boolean isThreadSafe = false;
        // Boolean.parseBoolean accepts "true" in any letter case; any other value, or a missing or
        // empty one, keeps a new instance per call.
        if (params.containsKey("plugin.is.threadsafe") && 
                params.get("plugin.is.threadsafe") != null 
                && !"".equals(params.get("plugin.is.threadsafe"))) {
            isThreadSafe = Boolean.parseBoolean(params.get("plugin.is.threadsafe"));
        }
        
        // 3. Load plugin instance
        final FileSavePlugin plugin;
        try {
            if (!isThreadSafe) {
                plugin = (FileSavePlugin)pclass.newInstance();
            } else {
                String fullName = pclass.getName();
                // Double-checked creation: the unlocked check skips the lock once the instance is
                // cached, and the recheck inside the lock stops two threads from each storing
                // their own instance.
                if (!pluginCache.containsKey(fullName)) {
                    synchronized (pluginCache) {
                        if (!pluginCache.containsKey(fullName)) {
                            pluginCache.put(fullName, (FileSavePlugin)pclass.newInstance());
                        }
                    }
                }
                // releasePlugins may have dropped it since: then this run has an instance of its own
                FileSavePlugin shared = pluginCache.get(fullName);
                plugin = shared != null ? shared : (FileSavePlugin) pclass.newInstance();
            }
            
        } catch (Exception e) {
            // Covers instantiation failures, such as a class without an accessible no-arg
            // constructor or one that is not a FileSavePlugin (ClassCastException).
            String errorInfo = context.getLogService().formatError(e);
            context.getLogService().writeLog(siteId, LogType.LOGS.name(), errorInfo);
            ErrorLogger.log(e);
            return html;
        }
        
        // 4. Process downloads
        html = RegexUtil.replaceAll(regex, html, new RegexUtil.Replacer() {
            
            @Override
            public String replaceEntity(String html, String url) {
                
                // Download file which specified in html page
                if (baseUrl == null) {
                    return html;
                }
                
                // UrlBuilder.build resolves url against baseUrl; a null result leaves this match
                // untouched.
                String result = UrlBuilder.build(baseUrl, url);
                if (result == null) {
                    return html;
                }
                
                // result starts as the resolved URL and changes only if the plugin returns, so
                // after a plugin exception the match is still rewritten to the absolute URL. The
                // rewrite uses \Q...\E to treat url as a literal pattern and quoteReplacement to
                // keep $ and \ in the result literal, and it replaces only the first occurrence.
                String resolvedUrl = result;
                
                // Plugin processing
                params.put("file.save.sub.dir", subDir);
                
                // Update status
                context.getLogService().updateStatus(siteId, LogType.LOGS.name(), resolvedUrl, CrawlStage.FILE_DOWNLOAD,
                        LogLevel.STATUS_FILE_DOWNLOAD_DOWNLOADING);
                
                // Get recorder from pool
                ResourcePool pool = context.getDownloadPool();
                // The recorder is taken from the download pool for this one match and given back
                // in finally, so a throwing plugin still returns it. Before each call,
                // file.save.sub.dir is written into the request's own params map, which the plugin
                // receives through FileSavePluginBo.
                DownloadRecorder recorder = (DownloadRecorder)pool.acquire();
                
                // Record the download
                recorder.recordDownload(baseUrl, resolvedUrl, siteId, taskId, subDir);
                try {
                    FileSavePluginBo fsbo = new FileSavePluginBo(params, result, recorder);
                    result = plugin.execute(fsbo);
                } catch (Exception e) {
                    ErrorLogger.error("File download exception.", e);
                    String errorInfo = context.getLogService().formatError(e);
                    context.getLogService().writeLog(siteId, LogType.LOGS.name(), errorInfo);
                } finally {
                    // Return recorder to pool
                    pool.release(recorder);
                }
                
                // Replace the origin file url with the new one.
                return html.replaceFirst("\\Q" + url + "\\E", Matcher.quoteReplacement(result));
            }
            
        }, 1);
        return html;
    }
    
    /**
     * Re-runs the plugin for one stored download: the original file URL, sub-directory and site
     * come from table, and retryCount goes to the retry recorder. Unlike runFileSavePlugin, a
     * class that cannot be found throws EntityNotFoundException instead of being logged, and the
     * plugin's return value is discarded.
     */
    public void retryFileDownload(FetchRequest request, Crawler_FileDownloadStatusTable table, int retryCount) {
        final String className = request.getClassName();
        final Map<String, String> params = request.getParams();
        final String pluginPath = request.getPluginPath();
        final String[] extraJars = request.getExtraJars();
        
        // 1. Load class
        Class<?> pclass = null;
        PluginClassLoader loader = context.getPluginClassLoader();
        try {
            pclass = loader.loadClass(className);
        } catch (ClassNotFoundException ignore) {}
        
        // Class not loaded yet: load the extra jars and try again
        if (pclass == null) {
            // Same base-path rule as runFileSavePlugin; an empty extraJars array loads nothing.
            String basePath = pluginPath.substring(0, pluginPath.indexOf("plugin/") - 1);
            if (extraJars != null) {
                for (String jar : extraJars) {
                    loader.loadJar(context, basePath + jar);
                }
            }
            try {
                pclass = loader.loadClass(className);
            } catch (ClassNotFoundException ignore) {}
            if (pclass == null) {
                throw new EntityNotFoundException("MinClass[" + className + "] not found.");
            }
        }
        
        final Long siteId = table.getSiteId();
        // 2. Check is plugin thread safe
        boolean isThreadSafe = false;
        if (params.containsKey("plugin.is.threadsafe") && 
                params.get("plugin.is.threadsafe") != null 
                && !"".equals(params.get("plugin.is.threadsafe"))) {
            isThreadSafe = Boolean.parseBoolean(params.get("plugin.is.threadsafe"));
        }
        
        // 3. Load plugin instance
        String orgFile = table.getOriginalFile();
        final FileSavePlugin plugin;
        try {
            if (!isThreadSafe) {
                plugin = (FileSavePlugin)pclass.newInstance();
            } else {
                String fullName = pclass.getName();
                if (!pluginCache.containsKey(fullName)) {
                    synchronized (pluginCache) {
                        if (!pluginCache.containsKey(fullName)) {
                            pluginCache.put(fullName, (FileSavePlugin)pclass.newInstance());
                        }
                    }
                }
                // releasePlugins may have dropped it since: then this run has an instance of its own
                FileSavePlugin shared = pluginCache.get(fullName);
                plugin = shared != null ? shared : (FileSavePlugin) pclass.newInstance();
            }
            
        } catch (Exception e) {
            String errorInfo = context.getLogService().formatError(e);
            context.getLogService().writeLog(siteId, LogType.LOGS.name(), errorInfo);
            ErrorLogger.log(e);
            // After an instantiation failure is logged against the table's site, the retry ends
            // without running the plugin or taking a recorder from the pool.
            return;
        }
        
        // Plugin processing
        params.put("file.save.sub.dir", table.getFileSaveSubDir());
        
        // Update status
        context.getLogService().updateStatus(siteId, LogType.LOGS.name(), orgFile, CrawlStage.FILE_DOWNLOAD_RETRY,
                LogLevel.STATUS_FILE_DOWNLOAD_DOWNLOADING);
        
        // Get recorder from pool
        ResourcePool pool = context.getRetryPool();
        // Taken from the retry pool and released in finally like the download recorder;
        // recordRetry binds it to this attempt before the plugin receives it.
        RetryDownloadRecorder recorder = (RetryDownloadRecorder)pool.acquire();
        
        recorder.recordRetry(retryCount, table);
    
        try {
            FileSavePluginBo fsbo = new FileSavePluginBo(params, orgFile, recorder);
            plugin.execute(fsbo);
        } catch (Exception e) {
            ErrorLogger.error("File download exception.", e);
            String errorInfo = context.getLogService().formatError(e);
            context.getLogService().writeLog(siteId, LogType.LOGS.name(), errorInfo);
        } finally {
            // Return recorder to pool
            pool.release(recorder);
        }
        
    }
    
}
