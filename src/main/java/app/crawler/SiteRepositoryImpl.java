/*
 * Stores and looks up crawler site records. Some lookups read a shared cache view; others go to
 * the DAO through query strings built from the entity class name. Writes go through merge and then
 * save: merge stamps the update date, writes through the DAO and refreshes the cached site, and
 * save then removes deployments for the site and for each of its data-rules versions. persist is
 * the create path: it stamps both dates, invalidates data-rules versions, caches the site and
 * raises the site counter. releaseSite reverses the cache and counter side, and deleteById calls
 * it before removing the row.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SiteRepositoryImpl implements SiteRepository {

    /**
     * Source of every DAO, store, cache manager and counter this repository uses; set once in the
     * constructor.
     */
    private AppContext context;

    public SiteRepositoryImpl(AppContext context) {
        this.context = context;
    }

    @Override
    public List<Crawler_SiteTable> findAll() {
        // When the cache view is ready, all entries are read; otherwise only the entries it holds
        // so far. A null or empty map gives null rather than an empty list, so callers must check
        // for null.
        final CacheView cache = this.context.getCacheManager().getCacheView();
        List<Crawler_SiteTable> values = null;
        Map<Long, Crawler_SiteTable> map = null;
        if (cache.isReady()) {
            map = cache.getAllEntries();
        } else {
            map = cache.getEntries();
        }
        if (map != null && (!map.isEmpty())) {
            values = new ArrayList<Crawler_SiteTable>();
            values.addAll(map.values());
        }
        if (values != null && (!values.isEmpty())) {
            Collections.sort(values, new Comparator<Crawler_SiteTable>() {
                @Override
                public int compare(Crawler_SiteTable site1, Crawler_SiteTable site2) {
                    // String.compareTo orders by character code, so uppercase names sort before
                    // lowercase ones.
                    return site1.getName().compareTo(site2.getName());
                }
            });
        }
        return values;
    }

    @Override
    public List<Crawler_SiteTable> findAllOrderByName() {
        // Unlike findAll, this reads the DAO and leaves the ordering to the query.
        return this.context.getDao().findByQuery("select from " + Crawler_SiteTable.class.getName() + " order by name asc");
    }

    @Override
    public Crawler_SiteTable findFirst() {
        // Returns null both when the DAO returns null and when it returns an empty list.
        List<Crawler_SiteTable> list = this.context.getDao().findByQueryRange("select from " + Crawler_SiteTable.class.getName(), 0, 1);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public boolean isHttpRequestUsedByOtherSite(Long id, Long httpRequestId) {
        List<Crawler_SiteTable> list;
        // The id is concatenated into the query text, so a null httpRequestId becomes the literal
        // text null.
        final String queryString = "select from " + Crawler_SiteTable.class.getName() + " where httpRequestId==" + httpRequestId + "";
        list = this.context.getDao().findByQuery(queryString);
        if (list != null && (!list.isEmpty())) {
            // With no site id, any match counts as use by another site. Otherwise only a match
            // with a different id counts, so a request used only by this site gives false.
            if (id == null) {
                return true;
            }
            for (final Crawler_SiteTable s : list) {
                if (!s.getId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isHttpRequestUsed(Long id) {
        String str = "select from " + Crawler_SiteTable.class.getName() + " where httpRequestId==" + id + "";
        Integer countOfUses = this.context.getDao().countByQuery(str);
        // Any positive count is true, including the site's own use, unlike
        // isHttpRequestUsedByOtherSite.
        if (countOfUses > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isNameTaken(Long id, String name) {
        String str = "select from " + Crawler_SiteTable.class.getName();
		// Every site is loaded and filtered in memory, so each call costs a full read.
		List<Crawler_SiteTable> all = this.context.getDao().findByQuery(str);
        // String.valueOf turns a null name into the text null. A null argument therefore matches
        // only a site literally named that, never a site whose name is null.
        final String nameValue = String.valueOf(name);
        List<Crawler_SiteTable> list = new ArrayList<Crawler_SiteTable>();
        if (all != null) {
            for (final Crawler_SiteTable s : all) {
                if (nameValue.equals(s.getName())) {
                    list.add(s);
                }
            }
        }
        if (list != null && (!list.isEmpty())) {
            // Example: sites 3 and 7 are both named A, so isNameTaken(3, "A") is true because of
            // site 7. If only site 3 had that name, the result would be false.
            if (id == null) {
                return true;
            }
            for (final Crawler_SiteTable s : list) {
                if (!s.getId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean exists(Long id) {
        final String queryString = "select from " + Crawler_SiteTable.class.getName() + " where id==" + id;
        // Counts instead of loading; any count above zero means the site exists.
        return this.context.getDao().countByQuery(queryString) > 0 ? true : false;
    }

    @Override
    public Crawler_SiteTable findById(Long id) {
        Crawler_SiteTable pojo = null;
        // The cached entry is used only when the view is ready and holds the id. Otherwise it
        // falls back to the entries map, which gives null for an absent id. The DAO is never
        // consulted here.
        if (this.context.getCacheManager().getCacheView().isReady()
                && this.context.getCacheManager().getCacheView().hasEntry(id)) {
            pojo = this.context.getCacheManager().getCacheView().getEntry(id);
        } else {
            pojo = this.context.getCacheManager().getCacheView().getEntries().get(id);
        }
        return pojo;
    }

    @Override
    public Crawler_SiteTable findByKey(Long id) {
        // Unlike findById, this reads the DAO and throws EntityNotFoundException instead of
        // returning null.
        final Crawler_SiteTable pojo = this.context.getDao().findById(Crawler_SiteTable.class, id);
        if (pojo == null) {
            throw new EntityNotFoundException("Object[Site] with id \"" + id + "\" not found ! ");
        }
        return pojo;
    }

    @Override
    public Long persist(final Crawler_SiteTable pojo) {
        // Both dates share one Date instance, so a new site starts with equal create and update
        // dates.
        pojo.setCreateDate(new Date());
        pojo.setUpdateDate(pojo.getCreateDate());
        this.context.getDao().saveOrUpdate(pojo);
        // The id is read only after saveOrUpdate, so an id set by that save is what gets
        // invalidated, cached and returned.
        this.context.getDataRulesVerDao().invalidate(pojo.getId());
        this.context.getCacheManager().getCacheView().putSite(pojo);
        // Adds one to the counter named by LogTarget.CS; releaseSite subtracts one, keeping the
        // count in step with create and delete.
        this.context.getCounterStore().increment(1, LogTarget.CS.name());
        return pojo.getId();
    }

    @Override
    public boolean deleteById(Long id) {
        // A missing site counts as already deleted and returns true without releasing it or
        // counting down.
        if (this.context.getDao().findById(Crawler_SiteTable.class, id) == null) {
            return true;
        }
        // Release runs before the delete because releaseSite reloads the site from the DAO to find
        // its HTTP request.
        this.releaseSite(id);
        this.context.getDao().deleteById(Crawler_SiteTable.class, id);
        return true;
    }

    @Override
    public boolean update(final Crawler_SiteTable pojo) {
        // A null argument is accepted and reported as success.
        if (pojo == null) {
            return true;
        }
        Map<Long, Integer> loopId = new HashMap<>();
        loopId.put(pojo.getId(), 1);
        // The digest is cleared before saving, as the touch methods also do for each site they
        // save.
        pojo.setCacheMd5Digest(null);
        this.save(pojo);
        return true;
    }

    @Override
    public boolean touchSitesByUrlfetchPlugin(Long id) {
        // Each matching site is saved one by one, so each goes through merge and deployment
        // removal.
        final String queryString = "select from " + Crawler_SiteTable.class.getName() + " where urlfetchPluginId==" + id;
        List<Crawler_SiteTable> sites = this.context.getDao().findByQuery(queryString);
        if (sites != null && (!sites.isEmpty())) {
            for (final Crawler_SiteTable site : sites) {
                site.setCacheMd5Digest(null);
                this.save(site);
            }
        }
        return true;
    }

    @Override
    public boolean touchSitesByHttpRequest(Long id) {
		// Same per-site clear-and-save loop as touchSitesByUrlfetchPlugin, keyed on the HTTP
		// request id.
		List<Crawler_SiteTable> sites = this.context.getDao().findByQuery("select from " + Crawler_SiteTable.class.getName() + " where httpRequestId==" + id);
        if (sites != null && (!sites.isEmpty())) {
            for (final Crawler_SiteTable site : sites) {
                site.setCacheMd5Digest(null);
                this.save(site);
            }
        }
        return true;
    }

    @Override
    public int countByUrlCheckId(Long id) {
        final String queryString = "select from " + Crawler_SiteTable.class.getName() + " where urlCheckId==" + id;
        return this.context.getDao().countByQuery(queryString);
    }

    @Override
    public boolean releaseSite(Long id) {
        // Expects the site to exist; deleteById checks this before calling.
        final Crawler_SiteTable site = this.context.getDao().findById(Crawler_SiteTable.class, id);
        final Long httpRequestId = site.getHttpRequestId();
        if (httpRequestId != null) {
            // The shared request is removed only when isActive, given the request id and this site
            // id, returns false.
            if (!this.context.getHttpRequestStore().isActive(httpRequestId, id, null)) {
                this.context.getHttpRequestStore().removeRequestById(httpRequestId);
            }
        }
        this.context.getCacheManager().getCacheView().removeSite(id);
        // Counts the site down even though the row itself is deleted by the caller.
        this.context.getCounterStore().increment(-1, LogTarget.CS.name());
        return true;
    }

    @Override
    public boolean merge(final Crawler_SiteTable pojo) {
        // Only the update date is stamped. The cache receives the object returned by the DAO
        // update, not the argument.
        pojo.setUpdateDate(new Date());
        final Crawler_SiteTable c = this.context.getDao().update(pojo);
        this.context.getCacheManager().getCacheView().putSite(c);
        return true;
    }

    @Override
    public boolean save(Crawler_SiteTable site) {
        this.merge(site);
        // First removes the deployment with a null version, then one deployment per data-rules
        // version found for the site.
        this.context.getDeployDao().removeDeploy(site, null);
		List<Crawler_DataRulesVerTable> deploys = this.context.getDataRulesVerDao().findBySiteId(site.getId());
        if (deploys != null) {
            for (final Crawler_DataRulesVerTable d : deploys) {
                this.context.getDeployDao().removeDeploy(site, d.getId());
            }
        }
        return true;
    }

    @Override
    public Integer adjustInterval(Long id, int step) {
        // findByKey throws for an unknown id. With auto interval off or unset, null is returned
        // and nothing is saved.
        final Crawler_SiteTable pojo = this.findByKey(id);
        if (pojo.getAutoInterval() == null || (!pojo.getAutoInterval())) {
            return null;
        }
        // A null or zero interval starts from 5 before the step is applied.
        if (pojo.getInterval() == null || pojo.getInterval() == 0) {
            pojo.setInterval(5);
        }
        // A negative step halves the interval with integer division; zero or a positive step adds
        // 2. Example: 5 with step -1 gives 2, raised to 3 if intervalMin is 3. Example: 9 with
        // step 1 gives 11, lowered to 10 if intervalMax is 10.
        if (step < 0) {
            pojo.setInterval(pojo.getInterval() / 2);
        } else {
            pojo.setInterval(pojo.getInterval() + 2);
        }
        // A bound that is null, zero or negative is ignored. The minimum is applied before the
        // maximum, so if min exceeds max, the max wins.
        if (pojo.getIntervalMin() != null && pojo.getIntervalMin() > 0 && pojo.getInterval() < pojo.getIntervalMin()) {
            pojo.setInterval(pojo.getIntervalMin());
        }
        if (pojo.getIntervalMax() != null && pojo.getIntervalMax() > 0 && pojo.getInterval() > pojo.getIntervalMax()) {
            pojo.setInterval(pojo.getIntervalMax());
        }
        this.save(pojo);
        return pojo.getInterval();
    }

    @Override
    public Integer updateInterval(Long id, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax) {
        final Crawler_SiteTable pojo = this.findByKey(id);
        // Values are stored as given, with no clamping to the min and max.
        pojo.setAutoInterval(autoInterval);
        pojo.setInterval(interval);
        pojo.setIntervalMin(intervalMin);
        pojo.setIntervalMax(intervalMax);
        this.save(pojo);
        return pojo.getInterval();
    }

    @Override
    public Long saveSite(Crawler_SiteTable pojo, String siteUrl, boolean enableJavascript, Long pluginId, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax, Integer maxSize, Integer skipRows, Boolean newDataInEndPage, Integer updateType, int crawlDelay) {
        Long realPluginId = null;
        // With JavaScript on and no plugin given, the plugin DAO lookup with null supplies one. If
        // that finds none, JavaScript is switched off so the stored flag matches a null plugin id.
        // The chosen id, possibly null, is returned.
        if (enableJavascript) {
            realPluginId = pluginId;
            if (realPluginId == null) {
                realPluginId = this.context.getPluginDao().findPluginId(null);
                if (realPluginId == null) {
                    enableJavascript = false;
                }
            }
        } else {
            realPluginId = null;
        }
        pojo.setUrl(siteUrl);
        pojo.setMaxSize(maxSize);
        pojo.setJavaScript(enableJavascript);
        pojo.setUrlfetchPluginId(realPluginId);
        pojo.setDelay(crawlDelay);
        pojo.setAutoInterval(autoInterval);
        pojo.setInterval(interval);
        pojo.setIntervalMin(intervalMin);
        pojo.setIntervalMax(intervalMax);
        pojo.setNewDataInEndPage(newDataInEndPage);
        pojo.setSkipRows(skipRows);
        // Types 1 and 2 differ only in update mode and the IsRepeatData flag. Any other type sets
        // all flags but leaves the update mode as it was.
        if (updateType == 1) {
            pojo.setUpdateMode(1);
            pojo.setIsLoop("Y");
            pojo.setIsRepeat("Y");
            pojo.setIsRepeatData("N");
            pojo.setIsNotSaveRepeatData("Y");
        } else if (updateType == 2) {
            pojo.setUpdateMode(2);
            pojo.setIsLoop("Y");
            pojo.setIsRepeat("Y");
            pojo.setIsRepeatData("Y");
            pojo.setIsNotSaveRepeatData("Y");
        } else {
            pojo.setIsLoop("N");
            pojo.setIsRepeat("N");
            pojo.setIsRepeatData("N");
            pojo.setIsNotSaveRepeatData("Y");
        }
        this.save(pojo);
        return realPluginId;
    }

    @Override
    public Crawler_SiteTable insertSite(String siteName, String link, Integer type, Long pluginId, boolean enableJavascript, Long httpRequestId, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax, boolean pin2Sidebar, Integer maxSize, Integer skipRows, Boolean newDataInEndPage, String isRealtimeCrawl, int crawlDelay) {
        String realSiteName = siteName;
        // Tries the name as given, then name_1 through name_20, then the name plus the current
        // time in milliseconds, until a free name is found. Example: if A and A_1 exist, the new
        // site is named A_2. Each check loads every site.
        for (int loops = 1; this.isNameTaken(null, realSiteName); loops++) {
            if (loops <= 20) {
                realSiteName = siteName + "_" + loops;
            } else {
                realSiteName = siteName + "_" + System.currentTimeMillis();
            }
        }
        final Crawler_SiteTable pojo = new Crawler_SiteTable();
        pojo.setNewDataInEndPage(newDataInEndPage);
        pojo.setSkipRows(skipRows);
        pojo.setMaxSize(maxSize);
        pojo.setName(realSiteName);
        pojo.setUrl(link);
        pojo.setQueueName(QueryMode.R3.name());
        pojo.setDeployQueueName(QueryMode.R3.name());
        pojo.setPin2Sidebar(pin2Sidebar);
        pojo.setIsAuto("Y");
        // Same flag sets per type as in saveSite. The other branch leaves the update mode unset on
        // this new object.
        if (type == 1) {
            pojo.setUpdateMode(1);
            pojo.setIsLoop("Y");
            pojo.setIsRepeat("Y");
            pojo.setIsRepeatData("N");
            pojo.setIsNotSaveRepeatData("Y");
        } else if (type == 2) {
            pojo.setUpdateMode(2);
            pojo.setIsLoop("Y");
            pojo.setIsRepeat("Y");
            pojo.setIsRepeatData("Y");
            pojo.setIsNotSaveRepeatData("Y");
        } else {
            pojo.setIsLoop("N");
            pojo.setIsRepeat("N");
            pojo.setIsRepeatData("N");
            pojo.setIsNotSaveRepeatData("Y");
        }
        pojo.setJavaScript(enableJavascript);
        pojo.setCrawlNumLimit(0);
        pojo.setMaxCrawlQueueLimit(0);
        pojo.setExpiredDaysUrl(0);
        pojo.setUrlfetchPluginId(pluginId);
        pojo.setHttpRequestId(httpRequestId);
        pojo.setDelay(crawlDelay);
        pojo.setAutoInterval(autoInterval);
        pojo.setInterval(interval);
        pojo.setIntervalMin(intervalMin);
        pojo.setIntervalMax(intervalMax);
        pojo.setIsRealtimeCrawl(isRealtimeCrawl);
        // persist stamps the dates, caches the new site and counts it.
        this.persist(pojo);
        return pojo;
    }

    @Override
    public List<Crawler_SiteTable> pageSites(Integer index, Integer max) {
        // The range is passed as index and index + max, so max is a page size rather than an end
        // position; newest sites come first.
        return this.context.getDao().findByQueryRange("select from " + Crawler_SiteTable.class.getName() + " order by createDate desc", index, index + max);
    }

    @Override
    public Integer countAll() {
        return this.context.getDao().countByQuery("select from " + Crawler_SiteTable.class.getName());
    }

    @Override
    public Crawler_SiteTable updatePin2Sidebar(Long id, boolean pin2Sidebar) {
        final Crawler_SiteTable pojo = this.findByKey(id);
        pojo.setPin2Sidebar(pin2Sidebar);
        this.save(pojo);
        return pojo;
    }

    @Override
    public List<Crawler_SiteTable> findByPin2Sidebar(boolean enabled) {
        // The boolean is concatenated into the query text as true or false.
        final String queryString = "select from " + Crawler_SiteTable.class.getName() + " where pin2Sidebar==" + enabled + " order by createDate desc";
        return this.context.getDao().findByQuery(queryString);
    }

    @Override
    public boolean unpinAll() {
        // Each pinned site is saved separately, so each gets its own merge and deployment removal.
        final List<Crawler_SiteTable> list = this.findByPin2Sidebar(true);
        if (list != null) {
            for (final Crawler_SiteTable s : list) {
                s.setPin2Sidebar(false);
                this.save(s);
            }
        }
        return true;
    }

}
