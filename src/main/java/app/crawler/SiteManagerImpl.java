/*
 * Serves site management requests on top of services taken from the application context: it
 * returns sites as JSON, creates and updates site records, checks whether a site can be removed,
 * queues background cleanup, and maintains sidebar pinning and site counts. Every JSON result
 * comes from a Gson builder whose Date adapter uses the configured date pattern. Both delete
 * methods only put a cleaner job on the message queue and return true at once, before any row is
 * removed.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

/**
 * 站点管理服务实现
 *
 * @see SiteManager
 */
public final class SiteManagerImpl implements SiteManager {

    /**
     * Source of every repository, queue and config used here; assigned only in the constructor.
     */
    private AppContext serviceFactory;

    public SiteManagerImpl(AppContext serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    @Override
    public String listSitesJson() {
        // Only sidebar-pinned sites are listed; when none is pinned the result is null, not an
        // empty JSON array.
        List<Crawler_SiteTable> siteList = serviceFactory.getSiteDao().findByPin2Sidebar(true);
        if (siteList != null && !siteList.isEmpty()) {
            GsonBuilder jsonBuilder = new GsonBuilder();
            jsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter(serviceFactory.getSystemConfig().getDatePattern()));
            jsonBuilder.create();
            return JsonUtil.toJson(siteList, jsonBuilder);
        }
        return null;
    }

    @Override
    public String getSiteJson(Long siteId) {
        // An unknown id yields null rather than an exception.
        Crawler_SiteTable site = serviceFactory.getSiteDao().findById(siteId);
        if (site == null) {
            return null;
        }
        GsonBuilder jsonBuilder = new GsonBuilder();
        jsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter(serviceFactory.getSystemConfig().getDatePattern()));
        jsonBuilder.create();
        return JsonUtil.toJson(site, jsonBuilder);
    }

    @Override
    public Long addSite(SiteInput siteInput) {
        // addSite and updateSite build the entity from the input the same way, passing null as the
        // eleventh constructor argument.
        Crawler_SiteTable site = new Crawler_SiteTable(siteInput.getSiteId(), siteInput.getSiteName(),
                siteInput.getSiteUrl(), siteInput.getDesc(), siteInput.getMaxSize(), siteInput.getIsAuto(), siteInput.getIsRepeat(),
                siteInput.getIsLoop(), siteInput.getIsMerge(), siteInput.getIsRepeatData(), null,
                siteInput.getExpiredDaysUrl(), siteInput.getIsRealtimeCrawl(), siteInput.getCrawlNumLimit(),
                siteInput.getUrlCheckRegex(), siteInput.getIsNotSaveRepeatData(), siteInput.getUrlfetchPluginId(),
                siteInput.getHttpRequestId(), siteInput.getQueueName(), siteInput.getDeployQueueName(), siteInput.getUrlOriginSiteId(),
                siteInput.getNewDataInEndPage(), siteInput.getMaxCrawlQueueLimit(), siteInput.getUpdateMode(),
                siteInput.getUrlCheckId(), siteInput.getSessionMode(), siteInput.getDelay(), siteInput.getAutoInterval(),
                siteInput.getInterval(), siteInput.getIntervalMin(),
                siteInput.getIntervalMax(), siteInput.getPin2Sidebar(), siteInput.getSkipRows()
        );
        boolean isJavaScript = false;
        // The JavaScript flag is derived: false without an url-fetch plugin, otherwise whatever
        // the checker reports for that plugin id.
        if (siteInput.getUrlfetchPluginId() != null) { // check java script
            //check the js code of site
            isJavaScript = serviceFactory.javaScriptChecker().checkJavaScript(siteInput.getUrlfetchPluginId());
        }
        site.setJavaScript(isJavaScript);
        // Returns the id that persist gives back for the new record.
        return serviceFactory.getSiteDao().persist(site);
    }

    @Override
    public boolean updateSite(SiteInput siteInput) {
        Crawler_SiteTable site = new Crawler_SiteTable(siteInput.getSiteId(), siteInput.getSiteName(),
                siteInput.getSiteUrl(), siteInput.getDesc(), siteInput.getMaxSize(), siteInput.getIsAuto(), siteInput.getIsRepeat(),
                siteInput.getIsLoop(), siteInput.getIsMerge(), siteInput.getIsRepeatData(), null,
                siteInput.getExpiredDaysUrl(), siteInput.getIsRealtimeCrawl(), siteInput.getCrawlNumLimit(),
                siteInput.getUrlCheckRegex(), siteInput.getIsNotSaveRepeatData(), siteInput.getUrlfetchPluginId(),
                siteInput.getHttpRequestId(), siteInput.getQueueName(), siteInput.getDeployQueueName(), siteInput.getUrlOriginSiteId(),
                siteInput.getNewDataInEndPage(), siteInput.getMaxCrawlQueueLimit(), siteInput.getUpdateMode(),
                siteInput.getUrlCheckId(), siteInput.getSessionMode(), siteInput.getDelay(), siteInput.getAutoInterval(),
                siteInput.getInterval(), siteInput.getIntervalMin(),
                siteInput.getIntervalMax(), siteInput.getPin2Sidebar(), siteInput.getSkipRows()
        );
        boolean isJavaScript = false;
        if (siteInput.getUrlfetchPluginId() != null) { // check java script
            //check the js code of site
            isJavaScript = serviceFactory.javaScriptChecker().checkJavaScript(siteInput.getUrlfetchPluginId());
        }
        site.setJavaScript(isJavaScript);
        SiteRepository siteDao = serviceFactory.getSiteDao();
        // The JavaScript check above runs before this lookup, so it also runs for an unknown site,
        // which then throws EntityNotFoundException.
        Crawler_SiteTable siteExisted = siteDao.findById(siteInput.getSiteId());
        if (siteExisted == null) {
            throw new EntityNotFoundException(Messages.getMessage("site.not.found.id", siteInput.getSiteId()));
        }
        // Pinning and creation date are copied from the stored record, so updateSite cannot change
        // them; in this class pinning changes only through updatePin2Sidebar and resetPin2Sidebar.
        site.setPin2Sidebar(siteExisted.getPin2Sidebar());
        site.setCreateDate(siteExisted.getCreateDate());
        return siteDao.save(site);
    }

    @Override
    public boolean deleteSite(Long siteId) {
        final CrawlInfoCleaner cleaner = new CrawlInfoCleaner();
        QueryParams cleanerParams = new QueryParams();
        // String.valueOf turns a null siteId into the text "null" rather than failing.
        cleanerParams.putParam("siteId", String.valueOf(siteId));
        cleanerParams.setRowHandler(cleaner);
        serviceFactory.getMessageQueue().submit(cleanerParams);
        // true only means the job was queued, not that cleanup finished.
        return true;
    }

    @Override
    public String checkSiteRemovable(Long siteId) {
        // the site still has crawl rules
        if (serviceFactory.getDataRulesRepository().hasRulesForSite(siteId)) {
            // Checks run in order: crawl rules, deploy records, crawled urls; the first hit's
            // message is returned, and "success" only when none applies.
            return Messages.getMessage("site.remove.check.crawl.rules.isexist");
        }

        // the site still has deploy records
        if (serviceFactory.getDeployDao().hasDeployRecords(siteId)) {
            return Messages.getMessage("site.remove.check.data.deploy.isexist");
        }

        // the site still has crawled urls
        if (serviceFactory.getSiteUrlStore().hasUrls(siteId)) {
            return Messages.getMessage("site.remove.check.crawl.urls.isexist");
        }
        return "success";
    }

    @Override
    public boolean deleteSiteData(Long siteId) {
        // Site data is removed synchronously first, then a SiteDataDeleter job is queued; siteId
        // must not be null, since toString is called on it.
        serviceFactory.removeSiteData(siteId);

        final SiteDataDeleter cleaner = new SiteDataDeleter();
        QueryParams cleanerParams = new QueryParams();
        cleanerParams.putParam("siteId", siteId.toString());
        cleanerParams.setRowHandler(cleaner);
        serviceFactory.getMessageQueue().submit(cleanerParams);

        return true;
    }

    @Override
    public boolean isNameTaken(Long siteId, String name) {
        return serviceFactory.getSiteDao().isNameTaken(siteId, name);
    }

    @Override
    public boolean verifySite(Long siteId) {
        // check siteId
        return serviceFactory.getSiteDao().exists(siteId);
    }

    @Override
    public void updateInterval(Long siteId, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax) {
        serviceFactory.getSiteDao().updateInterval(siteId, autoInterval, interval, intervalMin, intervalMax);
    }

    @Override
    public boolean recountSites() {
        // Asks the recounter to rebuild the CS site statistic; countSites reads that counter
        // instead of counting rows.
        serviceFactory.getStatisticRecounter().recordStatistic(null, Crawler_SiteTable.class.getName(), StatisticType.CS.name(), null, 0);
        return true;
    }

    @Override
    public Integer countSites() {
        return serviceFactory.getCounterStore().getCount(StatisticType.CS.name(), null);
    }

    @Override
    public String listSitesPage(Integer start, Integer end) {
        // start and end go straight to repository paging; an empty page gives null.
        List<Crawler_SiteTable> siteList = serviceFactory.getSiteDao().pageSites(start, end);
        if (siteList != null && !siteList.isEmpty()) {
            GsonBuilder jsonBuilder = new GsonBuilder();
            jsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter(serviceFactory.getSystemConfig().getDatePattern()));
            jsonBuilder.create();
            return JsonUtil.toJson(siteList, jsonBuilder);
        }
        return null;
    }

    @Override
    public String updatePin2Sidebar(Long siteId, boolean pin2Sidebar) {
        // Returns the site that the repository hands back after the update, serialised with the
        // same date pattern.
        Crawler_SiteTable site = serviceFactory.getSiteDao().updatePin2Sidebar(siteId, pin2Sidebar);
        GsonBuilder jsonBuilder = new GsonBuilder();
        jsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter(serviceFactory.getSystemConfig().getDatePattern()));
        jsonBuilder.create();
        return JsonUtil.toJson(site, jsonBuilder);
    }

    @Override
    public boolean resetPin2Sidebar(Long[] siteIds, boolean pin2Sidebar) {
        SiteRepository siteDao = serviceFactory.getSiteDao();
        // unpinAll runs before the loop, so the listed ids are set after it and are not undone by
        // it; a null array throws in the loop.
        siteDao.unpinAll();
        for (Long siteId : siteIds) {
            siteDao.updatePin2Sidebar(siteId, pin2Sidebar);
        }
        return true;
    }
}
