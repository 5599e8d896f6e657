/*
 * Commons-pool2 factory that builds plugin instances for a pool. create resolves the plugin class
 * by name from the app's shared plugin class loader. If the class is not known yet, it first loads
 * the listed jars from a base address derived from jarUrl, then instantiates the class through its
 * no-arg constructor. The activate and passivate hooks do nothing, and destroyObject calls the
 * plugin's destory when the pool discards an instance.
 */
package app.crawler;

import com.evsaro.plugin.UrlFetchPlugin;

import java.util.Arrays;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * url 抓取插件的生产工厂类
 */
public class UrlFetchPluginFactory extends BasePooledObjectFactory<UrlFetchPlugin> {

    private AppContext app;
    private String jarUrl;
    private String pluginClassName;
    private String[] jarNames;

    public UrlFetchPluginFactory(AppContext app, String url, String[] jarNames, String pluginClassName) {
        this.app = app;
        this.jarUrl = url;
        this.pluginClassName = pluginClassName;
        this.jarNames = jarNames;
    }

    @Override
    public UrlFetchPlugin create() {
        UrlFetchPlugin plugin = null;
        Class<?> cls = null;

        // The loader is shared, so once the jars are loaded, later create calls find the class on
        // the first attempt and skip downloading.
        PluginClassLoader loader = app.getPluginClassLoader();
        try {
            cls = loader.loadClass(pluginClassName);
        } catch (ClassNotFoundException e1) {
            // ignore
        }

        if (cls == null) {
            try {
                Object request = null;
                String baseUrl = "";
                if (jarUrl.startsWith("http://")) {
                    int idx = jarUrl.indexOf("plugin/");
                    baseUrl = jarUrl.substring(0, idx - 1);
                }
                AppLogger.debug(jarUrl);
                AppLogger.debug(baseUrl);
                AppLogger.debug(Arrays.toString(jarNames));
                if (jarNames != null) {
                    for (String jar : jarNames) {
                        AppLogger.debug(jar);
                        // Each jar name is appended directly to the base with no separator added.
                        loader.loadJar(app, baseUrl + jar);
                    }
                }
                AppLogger.debug(pluginClassName);
                try {
                    cls = loader.loadClass(pluginClassName);
                } catch (ClassNotFoundException e) {
                    // ignore
                }

                // Still missing after loading the jars, so the pool receives null.
                if (cls == null) {
                    return null;
                }

            } catch (Exception e) {
                // Any loading error is logged together with jarUrl.
                ErrorLogger.logError("jarUrl: " + jarUrl + ", error:" + e.toString(), e);
            }
        }

        try {
            // Needs an accessible no-arg constructor; instantiation errors are logged and null is
            // returned.
            plugin = (UrlFetchPlugin) cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            ErrorLogger.logException(e);
        }

        return plugin;
    }

    @Override
    public PooledObject<UrlFetchPlugin> wrap(UrlFetchPlugin obj) {
        return new DefaultPooledObject<UrlFetchPlugin>(obj);
    }

    @Override
    public void activateObject(PooledObject<UrlFetchPlugin> p) {

    }

    @Override
    public void passivateObject(PooledObject<UrlFetchPlugin> p) {

    }

    @Override
    public void destroyObject(PooledObject<UrlFetchPlugin> p) {
        UrlFetchPlugin plugin = p.getObject();
        plugin.destory();
    }

}
