/*
 * Wraps a commons-pool2 GenericObjectPool whose factory is built from the plugin path,
 * class-loader suffixes and class name. The pool field is set only in initialize, so that call
 * must precede every other method. Borrowed plugins must be handed back through returnPlugin or
 * returnObject, and shutdown closes the pool.
 */
package app.crawler;

import com.evsaro.plugin.UrlFetchPlugin;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Provides access to UrlFetchPlugins
 */
public class UrlFetchPluginPool implements PooledPlugin {

	private GenericObjectPool<UrlFetchPlugin> 	pool;
	private AppContext 							facade;

	public UrlFetchPluginPool(AppContext facade) {
		this.facade = facade;
	}

	@Override
	public void initialize(String path, String[] classLoaderSuffixes, String className) {
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxIdle(8);
		// At most 100 plugins are lent out at once. With the default blocking behaviour, a borrow
		// past that waits up to 20 seconds and then fails. Up to 8 returned plugins are kept idle,
		// and further returns are destroyed.
		config.setMaxTotal(100);
		config.setMaxWaitMillis(20000L); // 20 seconds
		UrlFetchPluginFactory factory = new UrlFetchPluginFactory(this.facade, path, classLoaderSuffixes, className);
		this.pool = new GenericObjectPool<UrlFetchPlugin>(factory, config);
	}

	@Override
	public void shutdown() {
		this.pool.close();
	}

	public UrlFetchPlugin borrowPlugin() {
		try {
			return this.pool.borrowObject();
		} catch (Exception e) {
			// Pool and factory failures, including a borrow timeout, are rethrown unchecked with
			// the cause kept.
			throw new RuntimeException("Unable to borrow UrlFetchPlugin from pool " + e.toString(), e);
		}
	}

	public void returnPlugin(UrlFetchPlugin p) {
		this.pool.returnObject(p);
	}

	@Override
	public void clearPool() {
		this.pool.clear();
	}

	@Override
	public void logPoolStats() {
		AppLogger.log(this.pool.getCreationStackTrace());
		AppLogger.log("CreatedCount:" + this.pool.getCreatedCount() + ",BorrowedCount:" + this.pool.getBorrowedCount() + ",ReturnedCount:"
				+ this.pool.getReturnedCount() + ",DestroyedCount:" + this.pool.getDestroyedCount() + ",NumActive:" + this.pool.getNumActive()
				+ ",NumIdle" + this.pool.getNumIdle() + ",NumWaiters" + this.pool.getNumWaiters());
	}

	@Override
	public void returnObject(Object obj) {
		this.returnPlugin((UrlFetchPlugin) obj);
	}

	@Override
	public Object borrowObject() {
		return this.borrowPlugin();
	}
}
