/*
 * Implements the plugin-pool contract without pooling. initialize must run first to record the
 * plugin path, class-path suffixes and class name. Each borrow then loads the class through the
 * shared plugin class loader and returns a new instance. Returning, clearing, stats and shutdown
 * do nothing.
 */
package app.crawler;

import com.evsaro.plugin.UrlFetchPlugin;

/**
 * Loads a new plugin instance on every borrow, without pooling
 */
public class PluginLoader implements PooledPlugin {

	private AppContext		context;
	private String			pluginPath;
	private String[]		classPathSuffixes;
	private String			className;

	public PluginLoader(AppContext context) {
		this.context = context;
	}

	@Override
	public void initialize(String pluginPath, String[] classLoaderSuffixes, String className) {
		this.pluginPath = pluginPath;
		this.classPathSuffixes = classLoaderSuffixes;
		this.className = className;
	}

	@Override
	public void shutdown() {
	}

	public UrlFetchPlugin loadPlugin() {
		UrlFetchPlugin p = null;
		try {
			Class c = null;
			PluginClassLoader classLoader = context.getPluginClassLoader();
			try {
				c = classLoader.loadClass(this.className);
			} catch (ClassNotFoundException notFound) {
				// Continue attempt
			}
			// On the first miss, jars are added from the directory above "plugin/" plus each
			// suffix, then the load is retried. For example, "/opt/app/plugin/x.jar" has "plugin/"
			// at index 9, so the base becomes the first 8 characters, "/opt/app". A path without
			// "plugin/" makes substring throw, and the outer catch logs it and returns null.
			if (c == null) {
				// add plugin suffixes
				String pathBase = this.pluginPath.substring(0, this.pluginPath.indexOf("plugin/") - 1);
				for (String suffix : this.classPathSuffixes) {
					classLoader.loadJar(context, pathBase + suffix);
				}
				try {
					c = classLoader.loadClass(this.className);
				} catch (ClassNotFoundException notFound) {
					// Continue attempt
				}
			}
			if (c == null) {
				ErrorLogger.logError("Class Not found, " + this.className);
				return null;
			}
			// The class must have a public no-argument constructor and implement UrlFetchPlugin.
			// Otherwise the exception is logged and null is returned.
			p = (UrlFetchPlugin) c.newInstance();
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return p;
	}

	public void setPlugin(UrlFetchPlugin p) {

	}

	@Override
	public void logPoolStats() {

	}

	@Override
	public void clearPool() {

	}

	@Override
	public void returnObject(Object obj) {
		this.setPlugin((UrlFetchPlugin) obj);
	}

	@Override
	public Object borrowObject() {
		return this.loadPlugin();
	}

}
