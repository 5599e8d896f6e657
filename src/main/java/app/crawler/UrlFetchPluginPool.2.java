package app.crawler;

import com.evsaro.plugin.UrlFetchPlugin;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * 基于org.apache.commons.pool2实现的UrlFetchPluginPool插件对象池。
 * 
 */
public class UrlFetchPluginPool implements PooledPlugin {

    /**
     * URL抓取插件池
     */
    private GenericObjectPool<UrlFetchPlugin> pool;

    /**
     * 应用程序提供的上下文对象，主要用于获取公用数据访问
     */
    private AppContext facade;

    /**
     * 使用应用程序上下文的构造函数
     * 
     * @param facade
     *            应用程序上下文对象
     */
    public UrlFetchPluginPool(AppContext facade) {
        this.facade = facade;
    }

    /**
     * 初始化URL抓取代码插件的对象池
     * 
     * @param pluginName
     *            插件名称
     * @param pluginUrls
     *            插件的URL地址
     * @param decryptKey
     *            解密密钥
     */
    @Override
    public void initialize(String pluginName,String[] pluginUrls, String decryptKey) {

        // 创建对象池配置对象
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        config.setMaxIdle(8);
        config.setMaxTotal(100);
        config.setMaxWaitMillis(20000);

        // 创建工厂对象
        UrlFetchPluginFactory urlCodePluginFactory = new UrlFetchPluginFactory(facade, pluginName,pluginUrls, decryptKey);

        // 创建初始化对象池
        pool = new GenericObjectPool<UrlFetchPlugin>(urlCodePluginFactory, config);
    }

    /**
     * 关闭URL抓取代码插件的对象池
     */
    @Override
    public void shutdown() {
        pool.close();
    }

    /**
     * 获取URL抓取代码的插件对象
     * 
     * @return URL抓取代码的对象插件
     */
    public UrlFetchPlugin borrowPlugin() {
        try {
            return pool.borrowObject();
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to borrow UrlFetchPlugin from pool " + e.toString(), e);
        }
    }

    /**
     * 返回URL抓取代码的插件对象
     * 
     * @param plugin
     *            URL抓取代码的对象插件
     */
    public void returnPlugin(UrlFetchPlugin plugin) {
        pool.returnObject(plugin);
    }

    /**
     * 清除对象池中的所有空闲对象。清除后，对象需要重新创建。
     */
    @Override
    public void clearPool() {
        pool.clear();
    }

    /**
     * 记录对象池的日志信息
     */
    @Override
    public void logPoolStats() {
        AppLogger.log(pool.getCreationStackTrace());
        AppLogger.log("CreatedCount:" + pool.getCreatedCount() + ",BorrowedCount:" + pool.getBorrowedCount()
                + ",ReturnedCount:" + pool.getReturnedCount() + ",DestroyedCount:" + pool.getDestroyedCount()
                + ",NumActive:" + pool.getNumActive() + ",NumIdle" + pool.getNumIdle() + ",NumWaiters"
                + pool.getNumWaiters());
    }

    /**
     * 将URL抓取代码插件返回到对象池中
     * 
     * @param object
     *            URL抓取代码插件
     */
    @Override
    public void returnObject(Object object) {
        this.returnPlugin((UrlFetchPlugin) object);
    }

    /**
     * 从对象池中借出URL抓取代码插件
     */
    @Override
    public Object borrowObject() {
        return borrowPlugin();
    }
}
