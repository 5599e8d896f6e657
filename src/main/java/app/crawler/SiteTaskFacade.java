/*
 * Exposes site crawl task operations as a remote service and delegates each call to the
 * SiteManager taken from the application context. create and update first reject a null or blank
 * name and a name already used by another task. They then pack every field into a SiteInput for
 * the manager. The other methods pass their ids, flags or paging values straight through and
 * return the manager's result, mostly JSON text or a Boolean.
 */
package app.crawler;

import java.io.Serializable;

/**
 * 定向抓取任务服务类
 * 
 */
public class SiteTaskFacade extends BaseRpcService implements Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -4728409711880525205L;

    /**
     * 应用程序运行环境
     */
    private AppContext appContext;

    /**
     * 构造函数
     * 
     * @param appContext
     *            应用程序运行环境
     */
    public SiteTaskFacade(AppContext appContext) {
        // The context is used for every delegated call and is also handed to the base class
        // through getAppContext.
        this.appContext = appContext;
    }

    /**
     * 获取所有定向抓取任务
     * 
     * @return 定向抓取任务列表
     */
    public String query(Long userId) {
        // Unlike the paged overload, this returns the whole task list as JSON.
        return appContext.getSiteTaskDao().listSitesJson();
    }

    /**
     * 获取定向抓取任务
     * 
     * @param taskId
     *            任务ID
     * @return 定向抓取任务
     */
    public String query(Long userId, Long taskId) {
        // The task is looked up by taskId alone.
        return appContext.getSiteTaskDao().getSiteJson(taskId);
    }

    /**
     * 新增定向抓取任务
     * 
     * @param name
     *            定向抓取任务名
     */
    public Long create(Long userId, String name, String testUrl, String url,
            Integer anchorLimit, String anchorOption, String options, String paramNamesJs, String paramValuesJs,
            String charset, Integer readTimeout, String timeout, Integer fetchTimes, String pluginClass, String jars,
            Long ruleId, Long siteConfigId, String options1, String tempCode, Long parentId, Integer maxLevel, Integer connectTimeout, 
            Long writeTimeout,Integer loop,Integer autoStart,Boolean enable,Integer orderId,
            Integer hasRule,Integer weight,Boolean level,Integer mode
   ) {
        // A name that is null, empty or only whitespace is refused with an EntityNotFoundException
        // carrying the siteTask.name.null message.
        if (name == null || "".equals(name.trim())) {
            throw new EntityNotFoundException(Messages.getMessage("siteTask.name.null"));
        } else {
            SiteManager siteTaskDao = appContext.getSiteTaskDao();
            // Passing null as the id excludes no task from the name check, so any existing task
            // with this name blocks creation.
            if (siteTaskDao.isNameTaken(null, name)) {
                throw new EntityNotFoundException(Messages.getMessage("isExist.name"));
            } else {
                // SiteInput takes level right after parentId, ahead of maxLevel, unlike this
                // method's parameter order; create passes a null id and Boolean true in the slot
                // before mode.
                return siteTaskDao.addSite(new SiteInput(null, name, testUrl, url, anchorLimit, anchorOption,
                        options, paramNamesJs, paramValuesJs, charset, readTimeout, timeout, fetchTimes, pluginClass,
                        jars, ruleId, siteConfigId, options1, tempCode, parentId, level, maxLevel, connectTimeout,
                        writeTimeout, loop, autoStart, enable, orderId, hasRule, weight, Boolean.valueOf(true), mode));
            }
        }
    }

    /**
     * 更新定向抓取任务
     * 
     * @param siteTaskId
     *            定向抓取任务ID
     * @param name
     *            定向抓取任务名
     * @param testUrl
     *            测试地址
     * @param url
     *            启始地址
     * @param anchorLimit
     *            锚点限制
     * @param anchorOption
     *            锚点选择器
     * @param options
     *            地址选择器
     * @param paramNamesJs
     *            参数名称JavaScript
     * @param paramValuesJs
     *            参数值JavaScript
     * @param charset
     *            字符编码
     * @param readTimeout
     *            读取超时
     * @param timeout
     *            抓取超时
     * @param fetchTimes
     *            限制抓取次数
     * @param pluginClass
     *            插件名称
     * @param jars
     *            插件文件
     * @param ruleId
     *            关联规则ID
     * @param siteConfigId
     *            关联站点配置ID
     * @return true=成功，false=失败
     */
    public Boolean update(Long userId, Long siteTaskId, String name, String testUrl, String url,
            Integer anchorLimit, String anchorOption, String options, String paramNamesJs, String paramValuesJs,
            String charset, Integer readTimeout, String timeout, Integer fetchTimes, String pluginClass, String jars,
            Long ruleId, Long siteConfigId, String options1, String tempCode, Long parentId, Integer maxLevel, Integer connectTimeout, 
            Long writeTimeout,Integer loop,Integer autoStart,Boolean enable,Integer orderId,
            Integer hasRule,Integer weight,Boolean level,Integer mode
   ) {
        if (name == null || "".equals(name.trim())) {
            throw new EntityNotFoundException(Messages.getMessage("siteTask.name.null"));
        } else {
            SiteManager siteTaskDao = appContext.getSiteTaskDao();
            // The task's own id is passed to the check, so keeping the current name passes while
            // taking another task's name fails with the isExist.name message.
            if (siteTaskDao.isNameTaken(siteTaskId, name)) {
                throw new EntityNotFoundException(Messages.getMessage("isExist.name"));
            } else {
                // Here the id is siteTaskId and the slot before mode is null, where create passes
                // true; the Boolean result comes straight from updateSite.
                return siteTaskDao.updateSite(new SiteInput(siteTaskId, name, testUrl, url, anchorLimit, anchorOption,
                        options, paramNamesJs, paramValuesJs, charset, readTimeout, timeout, fetchTimes, pluginClass,
                        jars, ruleId, siteConfigId, options1, tempCode, parentId, level, maxLevel, connectTimeout,
                        writeTimeout, loop, autoStart, enable, orderId, hasRule, weight, null, mode));
            }
        }
    }

    /**
     * 删除定向抓取任务
     * 
     * @param siteTaskId
     *            定向抓取任务ID
     * @return true=成功，false=失败
     */
    public Boolean remove(Long userId, Long siteTaskId) {
        return appContext.getSiteTaskDao().deleteSite(siteTaskId);
    }

    /**
     * 清空配置缓存
     */
    public Boolean resetCache(Long userId, Long siteTaskId) {
        // The manager's deleteSiteData is called for this id, while remove calls deleteSite for
        // the same id.
        return appContext.getSiteTaskDao().deleteSiteData(siteTaskId);
    }

    public String removeCheck(Long userId, Long siteTaskId) {
        // The manager's removability check result is returned as text.
        return appContext.getSiteTaskDao().checkSiteRemovable(siteTaskId);
    }

    public Boolean updateRate(Long userId, Long siteTaskId, boolean islimitRate, Integer limitRate,
            Integer limitRateTime, Integer maxLimitRate) {
        // The manager's outcome is not read, so true is returned whenever updateInterval finishes
        // without throwing.
        appContext.getSiteTaskDao().updateInterval(siteTaskId, islimitRate, limitRate, limitRateTime,
                maxLimitRate);
        return true;
    }

    /**
     * 任务统计
     */
    public Boolean statistic(Long userId) {
        // The Boolean comes straight from recountSites.
        return appContext.getSiteTaskDao().recountSites();
    }

    /**
     * 统计条数
     * 
     * @return 统计条数
     */
    public Integer count(Long userId) {
        return appContext.getSiteTaskDao().countSites();
    }

    /**
     * 查询定向抓取任务
     * 
     * @param page
     *            页
     * @param limit
     *            条
     * @return 站点列表
     */
    public String query(Long userId, Integer page, Integer limit) {
        // page and limit are passed unchanged, null included.
        return appContext.getSiteTaskDao().listSitesPage(page, limit);
    }

    /**
     * 是否固定至侧边栏
     * 
     * @param siteTaskId
     *            定向抓取任务ID
     * @param pin2Sidebar
     *            是否固定至侧边栏
     */
    public String pin2Sidebar(Long userId, Long siteTaskId, boolean pin2Sidebar) {
        // The manager's text result of the pin update is returned as is.
        return appContext.getSiteTaskDao().updatePin2Sidebar(siteTaskId, pin2Sidebar);
    }

    /**
     * 检查抓取任务。
     * 
     * @param siteTaskId 抓取任务 Id.
     * 
     * @return 是否
     */
    public Boolean isExist(Long userId, Long siteTaskId) {
        // Existence comes from verifySite for the given id.
        return appContext.getSiteTaskDao().verifySite(siteTaskId);
    }

    /**
     * 批量隐藏到侧边栏。
     * 
     * @param siteTaskIds
     *            抓取任务 Id数组.
     * @param hidden 隐藏到侧边栏
     * 
     * @return 是否
     */
    public Boolean reset2Sidebar(Long userId, Long[] siteTaskIds, boolean hidden) {
        // The whole id array and the hidden flag go to the manager in one call.
        return appContext.getSiteTaskDao().resetPin2Sidebar(siteTaskIds, hidden);
    }

    /**
     * 提供应用程序运行环境
     */
    @Override
    protected AppContext getAppContext() {
        // Supplies the context given to the constructor.
        return appContext;
    }

}
