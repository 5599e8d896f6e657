/*
 * Manages crawler rule data through the AppContext it holds, from which it gets its repositories,
 * DAOs and crawl components on each call. Rule rows are matched by rules version, name and label
 * type (parseAndSaveRules first tries an entry's id): a matching row is updated, and otherwise a
 * new row is inserted. A missing version id is replaced by the site's default version from
 * getOrCreateDefault. createSite and updateSite store the site, its optional HTTP request, start
 * URL and webhook; only when rules JSON is given do they run parseAndSaveRules, applyDeployers and
 * the schedule save, in that order. The test and fetch methods crawl through the crawl executor or
 * a CrawlApi and return the CrawlResult as JSON, as a plain-text report or as an object.
 */
package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_DataRulesTable;
import com.evsaro.crawler.model.Crawler_DataRulesVerTable;
import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_HttpRequestTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.evsaro.plugin.UrlFetchPlugin;
import com.evsaro.plugin.bo.UrlFetchPluginBo;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Crawler Rules Services.
 */
public final class CrawlRulesService implements CrawlRulesApi {

    /**
     * Holds the context behind every repository, DAO, store and crawl component this class calls;
     * it is the only field, so each method looks up what it needs from it on each call.
     */
    private AppContext services;

    public CrawlRulesService(AppContext services) {
        this.services = services;
    }

    /**
     * Passes the rule id, version id and label ids to the repository and returns its result;
     * labelType is not passed on.
     */
    @Override
    public boolean deleteRules(Long rulesId, Long ruleVerId, Long[] labelIds, String labelType) {
        return services.getDataRulesRepository().deleteRules(rulesId, ruleVerId, labelIds);
    }

    /**
     * Upserts a JSON array of rules into one rules version, matching each entry to a stored row by
     * version, name and label type. The entry's own id is discarded and replaced by the matched
     * row's id or null. Returns true whenever it finishes without an exception.
     */
    @Override
    public boolean importRules(Long siteId, Long ruleVerId, String json) {
        // The empty anonymous subclass records the generic type List<Crawler_DataRulesTable> in
        // its class signature, where it stays readable at runtime despite erasure.
        JsonUtil<List<Crawler_DataRulesTable>> tt = new JsonUtil<List<Crawler_DataRulesTable>>() {
        };
        List<Crawler_DataRulesTable> rules = tt.fromJson(json);
        //When import data, it use latest version defaultly.
        if (ruleVerId == null) {
            // Without an explicit version, entries go into the site's default version, obtained
            // through getOrCreateDefault.
            Crawler_DataRulesVerTable rv = services.getDataRulesVerDao().getOrCreateDefault(siteId);
            ruleVerId = rv.getId();
        }
        for (Crawler_DataRulesTable cdrt : rules) {
            // A missing or empty label type becomes "1" before the lookup below, so such entries
            // match stored rows of type "1".
            if (StringUtils.isEmpty(cdrt.getLabelType())) {
                cdrt.setLabelType("1");
            }
            // For the type "2" SYS_VAR_NEXTLINKMATCHRULES entry, a default value equal to the
            // target site id is cleared. With siteId 42, a default of "42" becomes null and "7" is
            // kept. A non-numeric value makes Long.valueOf throw NumberFormatException and ends
            // the import.
            if ("2".equals(cdrt.getLabelType()) && "SYS_VAR_NEXTLINKMATCHRULES".equals(cdrt.getName())) {
                if (cdrt.getDefaultValue() != null && !"".equals(cdrt.getDefaultValue())) {
                    Long siteIdFromRule = Long.valueOf(cdrt.getDefaultValue());
                    if (siteIdFromRule.equals(siteId)) {
                        cdrt.setDefaultValue(null);
                    }
                }
            }
            PersistenceDao dao = services.getDao();
            // The lookup uses the version id resolved above, not any version id the entry carries;
            // that field is overwritten a few lines below.
            Crawler_DataRulesTable exist = services.getDataRulesRepository().findRule(ruleVerId, cdrt.getName(),
                    cdrt.getLabelType());

            // Copying the stored id turns the entry into an update of that row. Clearing it
            // otherwise keeps an id from an export from being used as a key.
            if (exist != null) {
                cdrt.setId(exist.getId());
            } else {
                cdrt.setId(null);
            }
            cdrt.setRulesVerId(ruleVerId);
            // Rows without an id are inserted through saveOrUpdate; rows with one go through
            // update.
            if (cdrt.getId() == null) {
                dao.saveOrUpdate(cdrt);
            } else {
                dao.update(cdrt);
            }
        }
        // After all rules are stored, the site loaded by siteId is passed back to update, although
        // no site field is changed here.
        SiteRepository siteDao = services.getSiteDao();
        siteDao.update(siteDao.findByKey(siteId));
        return true;
    }

    /**
     * Serialises the rules of the given site and version to JSON, in the order findRulesByVersion
     * returns them.
     */
    @Override
    public String exportRules(Long siteId, Long ruleVer) {
        List<Crawler_DataRulesTable> rules = services.getDataRulesRepository().findRulesByVersion(siteId, ruleVer);
        return JsonUtil.toJson(rules);
    }

    /**
     * Does the same lookup and serialisation as exportRules.
     */
    @Override
    public String exportRulesJson(Long siteId, Long ruleVer) {
        List<Crawler_DataRulesTable> rules = services.getDataRulesRepository().findRulesByVersion(siteId, ruleVer);
        return JsonUtil.toJson(rules);
    }

    /**
     * Builds the JSON config for one site and version: the rule list under rulesJson, plus the
     * site's paging flags, JavaScript plugin, request charset and headers, cron info and the
     * version id. ruleId is used as the site id throughout. Returns null when no version is given
     * and the site has no default version.
     */
    @Override
    public String buildRulesConfig(Long ruleId, Long ruleVer) {

        if (ruleVer == null) {
            Crawler_DataRulesVerTable ruleVerTable = services.getDataRulesVerDao().findDefault(ruleId);
            // it not found version number.
            if (ruleVerTable == null) {
                return null;
            }
            ruleVer = ruleVerTable.getId();
        }

        DataRulesRepository repository = services.getDataRulesRepository();
        List<Crawler_DataRulesTable> rules = repository.findRulesByVersion(ruleId, ruleVer);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("rulesJson", rules);

        // The site row must exist, because task is dereferenced straight away.
        Crawler_SiteTable task = services.getSiteDao().findByKey(ruleId);
        map.put("newDataInEndPage", task.getNewDataInEndPage());
        map.put("skipRows", task.getSkipRows());

        // The Boolean may be null. Both null and false give isJs false and an empty pluginId
        // string, so the key is never missing.
        Boolean b = task.getJavaScript();
        if (b != null && b) {
            map.put("isJs", true);
            map.put("pluginId", task.getUrlfetchPluginId());
        } else {
            map.put("isJs", false);
            map.put("pluginId", "");
        }
        // The charset and headers keys appear only when the site has a linked HTTP request. A null
        // encoding becomes an empty string, while null headers leave the headers key out.
        if (task.getHttpRequestId() != null) {
            HttpRequestTableService httpRequestDao = services.getHttpRequestStore();
            Crawler_HttpRequestTable o = httpRequestDao.getRequest(task.getHttpRequestId());
            map.put("charset", o.getEncoding() == null ? "" : o.getEncoding());
            if (o.getRequestHeaders() != null) {
                map.put("headers", o.getRequestHeaders().getValue());
            }
        }
        // HashMap.putAll replaces any key already set above with the cron info's value of the same
        // name.
        map.putAll(services.getScheduleDao().getCronInfo(ruleId));

        // This key is put last, so rulesVerId always holds the resolved version even if the cron
        // info had that key.
        map.put("rulesVerId", ruleVer);

        return JsonUtil.toJson(map);
    }

    /**
     * Stores the three type "2" next-page rules of a version: SYS_VAR_NEXTLINKEXPRESS,
     * SYS_VAR_NEXTPAGEMAXTIMES and SYS_VAR_NEXTLINKMATCHRULES. Each is updated in place if found
     * and inserted otherwise. Each value passed in is written to both defaultValue and
     * labelCombination, and null values are stored as given. ruleId is the site id used to get the
     * default version. Always returns true.
     */
    @Override
    public boolean saveNextLinkRules(Long ruleId, Long ruleVer, String nextPageExpress, String nextPageMaxTimes,
            String nextPageMatchRules) {

        // This is true only when the version was resolved here. The three lookups are then skipped
        // and all three rules are inserted as new rows.
        boolean isAdd = false;
        // get current site datarules
        DataRulesRepository m = services.getDataRulesRepository();
        // get latest ruleVer.
        if (ruleVer == null) {
            Crawler_DataRulesVerTable b = services.getDataRulesVerDao().getOrCreateDefault(ruleId);
            ruleVer = b.getId();
            isAdd = true;
        }
        // insert SYS_VAR_NEXTLINKEXPRESS
        String labelType = "2";
        Crawler_DataRulesTable a = null;
        if (isAdd == false) {
            a = m.findRule(ruleVer, "SYS_VAR_NEXTLINKEXPRESS", labelType);
        }
        if (a == null) {
            // current Site no Urlrules.
            a = new Crawler_DataRulesTable();
            a.setRulesVerId(ruleVer);
            a.setLabelType(labelType);
            a.setName("SYS_VAR_NEXTLINKEXPRESS");
            a.setDefaultValue(nextPageExpress);
            a.setLabelCombination(nextPageExpress);
            a.setSearchMode("label");
            // New rows take Integer.MAX_VALUE as their index, above the 1000-based default indexes
            // that addRule and parseAndSaveRules give ordinary rules.
            a.setIndex(Integer.MAX_VALUE);
            m.saveRule(a);

        } else {
            // An existing row keeps its index, search mode and other fields; only the two value
            // fields change.
            a.setDefaultValue(nextPageExpress);
            a.setLabelCombination(nextPageExpress);
            m.updateRule(a);
        }

        // This is the same find-or-insert step, for the page limit value.
        Crawler_DataRulesTable b = null;
        if (isAdd == false) {
            b = m.findRule(ruleVer, "SYS_VAR_NEXTPAGEMAXTIMES", labelType);
        }
        if (b == null) {
            // current Site no NextPageMaxRules.
            b = new Crawler_DataRulesTable();
            b.setRulesVerId(ruleVer);
            b.setLabelType(labelType);
            b.setName("SYS_VAR_NEXTPAGEMAXTIMES");
            b.setDefaultValue(nextPageMaxTimes);
            b.setLabelCombination(nextPageMaxTimes);
            b.setSearchMode("label");
            b.setIndex(Integer.MAX_VALUE);
            m.saveRule(b);
        } else {
            b.setDefaultValue(nextPageMaxTimes);
            b.setLabelCombination(nextPageMaxTimes);
            m.updateRule(b);
        }

        // This is the same step for the match rules value; importRules clears this value when it
        // equals the target site's own id.
        Crawler_DataRulesTable c = null;
        if (isAdd == false) {
            c = m.findRule(ruleVer, "SYS_VAR_NEXTLINKMATCHRULES", labelType);
        }
        if (c == null) {
            // current Site no NextLinkMatchRules.
            c = new Crawler_DataRulesTable();
            c.setRulesVerId(ruleVer);
            c.setLabelType(labelType);
            c.setName("SYS_VAR_NEXTLINKMATCHRULES");
            c.setDefaultValue(nextPageMatchRules);
            c.setLabelCombination(nextPageMatchRules);
            c.setSearchMode("label");
            c.setIndex(Integer.MAX_VALUE);
            m.saveRule(c);
        } else {
            c.setDefaultValue(nextPageMatchRules);
            c.setLabelCombination(nextPageMatchRules);
            m.updateRule(c);
        }
        return true;
    }

    /**
     * Builds a rule from the RulesParam fields with a fixed index of 1000, saves it and returns
     * the id from saveRule. When the param has no version id, the rule goes into the default
     * version of the param's site.
     */
    @Override
    public Long addRule(RulesParam param) {
        /** Maybe null when created new site */
        Crawler_DataRulesTable crawler = new Crawler_DataRulesTable(param.getId(), param.getRulesVerId(),
                param.getLabelType(), param.getDefaultValue(), param.getIsAbsolute(), param.getIsCantNull(),
                param.getLabelCombination(), param.getName(), param.getUnique(), param.getIsDataOrigin(),
                param.getDataOrigin(), param.getValueFromLabel(), param.getIsDefaultValueFlag(),
                param.getExcludeText(), param.getSearchAttr(), param.getRegexFilter(), param.getIsConvertEncoding(),
                param.getFetchUrlFlag(), param.getFetchUrlRegex(), param.getSearchMode(), param.getFilterSort(),
                param.getSiteIdByUrl(), param.getSortOrder(), param.getNoticeFlag(), param.getReserved(),
                param.getSelectFilter(), param.getSelectValue(), param.getSelectEncoding(), param.getParentId(),
                param.getIsTemp(), param.getMatchFilter(), param.getDataSource(), param.getSearchSelect(),
                param.getConvertEncode(), param.getSelectIndex(), param.getSearchExpression(),
                param.getIsRegexExcludeText(), param.getFetchSource(), param.getIsDefaultValue(),
                param.getConvertEncodeFlag(), param.getLabelPrefix(), param.getAbsoluteUrlRegex(),
                param.getLabelSuffix(), param.getEscapeHtml(), param.getLabelStart(), param.getLabelEnd(),
                param.getReplaceRegex(), param.getReplaceText(), param.getDateFormat(), param.getRuleGroup(), 1000,
                param.getSelectExpress(), param.getSelectType(), param.getSelectAttr(), param.getIsFetchUrl(),
                param.getFetchUrlPattern(), param.getRegexExclude(), param.getUniqueFlag(),
                param.getExcludeHtmlTags(), param.getFetchUrlAutoExtract());
        /** New Site Rules */
        if (crawler.getRulesVerId() == null) {
            crawler.setRulesVerId(services.getDataRulesVerDao().getOrCreateDefault(param.getSiteId()).getId());
        }
        return services.getDataRulesRepository().saveRule(crawler);
    }

    /**
     * Creates a site from form params in a fixed order. The order is: name from the URL host,
     * optional JS plugin, optional HTTP request, site row, webhook, start URL, optional queue
     * entry and default rules version. Rules, deployers and the schedule follow only when rules
     * JSON is present. Returns a map with the version id, plugin id, site id, name and a message,
     * plus code or cronId depending on the rules branch.
     */
    @Override
    public Map<String, String> createSite(ImportParams params, DbConnectionConfig deployer) {

        String siteUrl = params.getUrl();
        String rulesJson = params.getRulesJson();
        Long scheduleId = params.getScheduleId();
        String cronExpr = params.getCronExpr();
        String cronType = params.getCronType();
        boolean isJs = params.getIsJs();
        String postData = params.getPostData();
        String postParams = params.getPostParams();
        String url = params.getStartUrl();

        /** 1. Parse Site Host as Site Name */
        int i = siteUrl.indexOf("://") + 3;
        int j = siteUrl.indexOf("/", i);
        String siteName;
        if (j == -1) {
            siteName = siteUrl.substring(i);
        } else {
            siteName = siteUrl.substring(i, j);
        }
        // replaceAll takes a regex, so the dot is escaped; "a.b.c" with suffix "v2" becomes
        // "a_b_c_v2".
        siteName = siteName.replaceAll("\\.", "_");
        if (params.getSiteSuffix() != null) {
            siteName += "_" + params.getSiteSuffix();
        }

        /** 2. Create Site */
        Integer rows = 1;
        // Page rows default to 1 when the form leaves them out.
        if (params.getPageRows() != null) {
            rows = params.getPageRows();
        }
        Crawler_SiteTable task;
        AppLogger.info("Save:start");
        AppLogger.info("Save:" + siteName);

        Long siteId;
        /** 3. Urlfetch Plugin */
        Long pluginId = null;
        // JavaScript fetching needs a plugin. When findPluginId(null) finds none, isJs is turned
        // off and the site is stored as a plain fetch with a null plugin id.
        if (isJs) {
            PluginConfigService pluginDao = services.getPluginDao();
            pluginId = pluginDao.findPluginId(null);
            if (pluginId == null) {
                isJs = false;
            }
        }
        /** 4. Http Request */
        AppLogger.info("Save:httpRequest");
        Long httpRequestId = null;
        // A request row is stored only when post data or post params is non-empty; otherwise
        // httpRequestId stays null.
        if ((postData != null && !"".equals(postData)) || (postParams != null && !"".equals(postParams))) {
            String siteNameByUI = params.getSiteName();
            if (siteNameByUI == null || "".equals(siteNameByUI)) {
                siteNameByUI = siteName;
            }
            // A name ending in "-" gets the method and any post data appended, so "shop-" with
            // post data "p=1" becomes "shop-GET-p=1".
            if (siteNameByUI.endsWith("-")) {
                siteNameByUI += HttpConstants.HttpMethod.GET.name();
                if (postData != null) {
                    siteNameByUI += "-" + postData;
                }
            }
            HttpRequestTableService httpRequestDao = services.getHttpRequestStore();
            httpRequestId = httpRequestDao.saveRequest(siteNameByUI, postData, postParams,
                    HttpConstants.HttpMethod.GET.name());
        }
        AppLogger.info("Save:site");
        // insertSite returns the stored row, and its id is the key for every later step.
        task = services.getSiteDao().insertSite(siteName, siteUrl, rows, pluginId, isJs, httpRequestId,
                params.getIsAutoRun(), params.getRetryCount(), params.getTimeoutSeconds(), params.getMaxDepth(),
                params.getIsEnabled(), params.getMaxRecords(), params.getPageSize(), params.getIsFollow(),
                params.getSiteFilter(), params.getThreadCount());

        siteId = task.getId();
        AppLogger.info("Save:site" + siteId);
        saveWebhook(siteId, params.getWebhooks());
        /** 5.save url. */
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            services.getStartUrlDao().saveStartUrl(siteId, url);
        }
        AppLogger.info("Save:url");
        // Starting now queues the site URL, not the start URL, in the site URL store.
        if (params.isStartNow()) {
            services.getSiteUrlStore().addUrl(siteUrl, siteId, null, null, null);
        }
        // The default version is resolved whether or not rules are given, so the returned
        // rulesVerId is always set.
        AppLogger.info("Save:rulesVer");
        // Settings Rules, by RulesVer
        Crawler_DataRulesVerTable rulesVer = services.getDataRulesVerDao().getOrCreateDefault(siteId);
        AppLogger.info("Save:rules");
        Map<String, String> json = null;
        // Deployers and the schedule are saved only together with rules. With no rules JSON, the
        // map holds just code "1" and neither is touched.
        if (!(rulesJson == null || "".equals(rulesJson))) {
            json = parseAndSaveRules(siteId, rulesVer.getId(), rulesJson, cronType);
            AppLogger.info("Save:deployer");
            applyDeployers(deployer, siteId, rulesVer.getId());
            AppLogger.info("Save:schedule");
            /** 7. save Schedule */
            Long cronId = services.getScheduleDao().saveCrawlCron(siteId, scheduleId, cronExpr, cronType);
            // saveCrawlCron may return null, and then no cronId key is returned.
            if (cronId != null)
                json.put("cronId", String.valueOf(cronId));
        } else {
            json = new HashMap<String, String>();
            json.put("code", "1");
        }
        AppLogger.info("Save:end.");
        // return json.
        if (pluginId != null) {
            json.put("pluginId", String.valueOf(pluginId));
        } else {
            json.put("pluginId", "");
        }
        json.put("rulesVerId", String.valueOf(rulesVer.getId()));
        json.put("isNew", "true");
        json.put("siteId", String.valueOf(siteId));
        // The name is read back from the stored row rather than taken from the computed siteName.
        json.put("name", task.getName());
        json.put("msg", "Create '" + task.getName() + "' success.");
        return json;
    }

    /**
     * Apply Deployers
     */
    private void applyDeployers(DbConnectionConfig deployer, Long siteId, Long rulesVerId) {

        // An rss config is parsed as a JSON object of strings and stored as "rss" values for the
        // site and version; a null or empty map stores nothing.
        if (deployer.getRssConfig() != null) {
            // rss save
            String rssStr = deployer.getRssConfig();
            JsonUtil<Map<String, String>> t = new JsonUtil<Map<String, String>>() {
            };
            Map<String, String> map = t.fromJson(rssStr);

            if (map != null && !map.isEmpty()) {
                CrawlDataRepository rssDao = services.getCrawlDataRepository();
                rssDao.saveValues(siteId, rulesVerId, "rss", map);
            }
        }
        // The same deployer object carries the site and version ids into every save below.
        deployer.setSiteId(siteId);
        deployer.setRulesVerId(rulesVerId);
        /** save the deployer unless it is RSS */
        if (deployer.getDeployType() != null && !"".equals(deployer.getDeployType())
                && (!"RSS".equals(deployer.getDeployType()))) {
            // A deployer with a non-empty type other than "RSS" is saved once as itself.
            services.getDeployDao().saveDeploy(deployer);
        }
        // With a deploy list, each entry overwrites the shared deployer's name, URL, params and
        // label fields, and the deployer is then saved. siteIdByURL and rulesVerId are overwritten
        // only when the entry has them; otherwise the previous entry's values carry over.
        if (deployer.getDeployList() != null && !deployer.getDeployList().isEmpty()) {

            DeployDao deployDao = services.getDeployDao();
            // The version's existing deploy rows are read before the list is saved, so they can be
            // compared with the ids the saves return.
            List<Crawler_DeployTable> tables = deployDao.findByRulesVerId(rulesVerId);
            List<Long> deployIds = new ArrayList<Long>();
            for (Map<String, String> tmpMap : deployer.getDeployList()) {

                deployer.setDeployName(tmpMap.get("deployName"));
                deployer.setDeployUrl(tmpMap.get("deployUrl"));
                deployer.setDeployParams(tmpMap.get("deployParams"));
                deployer.setLabelByUrl(tmpMap.get("labelByURL"));
                if (tmpMap.get("siteIdByURL") != null) {
                    deployer.setSiteIdByUrl(Long.valueOf(tmpMap.get("siteIdByURL")));
                }
                if (tmpMap.get("rulesVerId") != null) {
                    deployer.setRulesVerId(Long.valueOf(tmpMap.get("rulesVerId")));
                }
                Long id = deployDao.saveDeploy(deployer);
                deployIds.add(id);
            }
            // Any row read above whose id was not returned by a save in this call is deleted, so
            // the version keeps only the rows saved from the list.
            if (tables != null && !tables.isEmpty()) {
                for (Crawler_DeployTable table : tables) {
                    if (!deployIds.contains(table.getId())) {
                        deployDao.deleteDeploy(table);
                    }
                }
            }

        }

    }

    /**
     * Updates an existing site from form params: the site URL queue entry, start URL, HTTP request
     * link, site fields and webhook. Rules, deployers and the schedule follow when rules JSON is
     * given. The returned map has the version id, isNew "false", a message, and a pluginId only
     * when saveSite returns one; it carries no siteId.
     */
    @Override
    public Map<String, String> updateSite(ImportParams params, DbConnectionConfig deployer) {

        Long siteId = params.getSiteId();
        Long rulesVerId = params.getRulesVerId();
        Long pluginId = params.getPluginId();
        String rulesJson = params.getRulesJson();
        Long scheduleId = params.getScheduleId();
        String cronExpr = params.getCronExpr();
        String cronType = params.getCronType();
        boolean isJs = params.getIsJs();
        String postData = params.getPostData();
        String postParams = params.getPostParams();
        String url = params.getStartUrl();

        Integer rows = 1;
        if (params.getPageRows() != null) {
            rows = params.getPageRows();
        }

        SiteRepository dao = services.getSiteDao();
        // The site must exist, because task is dereferenced on the next lines.
        Crawler_SiteTable task = dao.findByKey(siteId);
        String siteUrl = params.getUrl();
        // A changed site URL is added to the site URL store before the old URL is deleted for the
        // site. params.getUrl() must not be null, since equals is called on it.
        if (!siteUrl.equals(task.getUrl())) {
            SiteUrlDao siteUrlDao = services.getSiteUrlStore();
            siteUrlDao.addUrl(params.getUrl(), siteId, null, null, null);
            siteUrlDao.deleteUrl(siteId, task.getUrl());
        }
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            StartUrlDao startUrlDao = services.getStartUrlDao();
            startUrlDao.saveStartUrl(siteId, url);
        }

        Long httpRequestId = null;
        // This follows the same request rule as createSite, with the stored site name as the
        // fallback name.
        if ((postData != null && !"".equals(postData)) || (postParams != null && !"".equals(postParams))) {
            String siteNameByUI = params.getSiteName();
            if (siteNameByUI == null || "".equals(siteNameByUI)) {
                siteNameByUI = task.getName();
            }
            // A name ending in "-" gets "-GET" and any post data appended, so "shop-" with post
            // data "p=1" becomes "shop--GET-p=1".
            if (siteNameByUI.endsWith("-")) {
                siteNameByUI += "-" + HttpConstants.HttpMethod.GET.name();
                if (postData != null) {
                    siteNameByUI += "-" + postData;
                }
            }
            HttpRequestTableService httpRequestDao = services.getHttpRequestStore();
            httpRequestId = httpRequestDao.saveRequest(siteNameByUI, postData, postParams,
                    HttpConstants.HttpMethod.GET.name());
        }
        // The id is set on the task even when it is null, so saveSite gets no request link when
        // the form has neither post data nor params.
        task.setHttpRequestId(httpRequestId);
        Long rtnPluginId = dao.saveSite(task, params.getUrl(), isJs, pluginId, params.getIsAutoRun(),
                params.getRetryCount(), params.getTimeoutSeconds(), params.getMaxDepth(), params.getMaxRecords(),
                params.getPageSize(), params.getIsFollow(), rows, params.getThreadCount());
        saveWebhook(siteId, params.getWebhooks());

        // A null version falls back to the site's default, so the rules always land in some
        // version.
        if (rulesVerId == null) {
            rulesVerId = services.getDataRulesVerDao().getOrCreateDefault(siteId).getId();
        }
        Map<String, String> json = null;
        // The order matches createSite: rules are saved first, then deployers, and the schedule
        // last.
        if (!(rulesJson == null || "".equals(rulesJson))) {
            json = parseAndSaveRules(siteId, rulesVerId, rulesJson, cronType);
            applyDeployers(deployer, siteId, rulesVerId);
            /** 3. save Schedule */
            Long cronId = services.getScheduleDao().saveCrawlCron(siteId, scheduleId, cronExpr, cronType);
            if (cronId != null)
                json.put("cronId", String.valueOf(cronId));

        } else {
            json = new HashMap<String, String>();
            json.put("code", "1");
        }
        if (rtnPluginId != null) {
            json.put("pluginId", String.valueOf(rtnPluginId));
        }
        json.put("rulesVerId", String.valueOf(rulesVerId));
        json.put("isNew", "false");
        // return json.
        json.put("msg", "success.");
        return json;
    }

    /** Stores the form's webhook URL for the site, when the form gives one. */
    private void saveWebhook(Long siteId, String webhooks) {
        if (webhooks != null && !"".equals(webhooks)) {
            services.getWebhookDao().saveWebhook(siteId, webhooks);
        }
    }

    /**
     * parse rules json and save.
     */
    private Map<String, String> parseAndSaveRules(Long siteId, Long rulesVerId, String rulesJson, String cronType) {

        // The returned map always holds code "1" and msg "success."; callers add their own keys to
        // it.
        Map<String, String> json = new HashMap<String, String>();
        JsonUtil<List<Map<String, String>>> t = new JsonUtil<List<Map<String, String>>>() {
        };
        List<Map<String, String>> rulesList = t.fromJson(rulesJson);

        DataRulesRepository m = services.getDataRulesRepository();
        // ruleId,dataruleId keys not labelType.
        Map<Long, Long> rulesMap = new HashMap<Long, Long>();
        // get old rules list.
        List<Crawler_DataRulesTable> oldRules = m.findRulesBySearchMode(rulesVerId, "csspath");
        // rulesMap starts with the id of every csspath rule in the version. Each id updated in the
        // loop is removed, and the ids still left afterwards are deleted, so a csspath rule absent
        // from the JSON is dropped. Rules of other search modes are never candidates.
        if (oldRules != null) {
            for (Crawler_DataRulesTable or : oldRules) {
                rulesMap.put(or.getId(), or.getId());
            }
        }
        // One RulesParam is reused for every entry, and each field read below is set again on each
        // pass. A field added later must also be set on every pass, or it keeps the previous
        // entry's value.
        RulesParam param = new RulesParam();
        param.setSiteId(siteId);
        param.setRulesVerId(rulesVerId);
        param.setSearchMode("csspath");
        // The index counter rises by one per entry, and an explicit "index" resets it. Entries
        // without an index get 1001, 1002 and so on; if the second entry has index "5", the third
        // gets 6. Integer.parseInt throws on a non-numeric index.
        int defaultIndex = 1000;
        for (Map<String, String> map : rulesList) {
            defaultIndex++;
            String index = map.get("index");
            if (index != null && !"".equals(index)) {
                defaultIndex = Integer.parseInt(index);
            }
            String ruleId = map.get("id");
            String selectName = map.get("name");
            String selectExpress = map.get("selectExpress");
            String selectType = map.get("selectType");
            String selectAttr = map.get("selectAttr");
            String labelType = map.get("labelType");
            String isFetchUrl = map.get("isFetchUrl");
            String fetchUrlAutoExtract = map.get("fetchUrlAutoExtract");
            String absoluteUrlRegex = map.get("absoluteUrlRegex");
            String isRegexExcludeText = map.get("isRegexExcludeText");
            String excludeText = map.get("excludeText");
            String isDataOrigin = map.get("isDataOrigin");
            String dataOrigin = map.get("dataOrigin");
            String valueFromLabel = map.get("valueFromLabel");
            String regexFilter = map.get("regexFilter");
            String filterSort = map.get("filterSort");
            // use default dataURL. remove params easy recognition.
            boolean noDefaultValueUrl = false;
            // fetchUrlAutoExtract is true only for "true" in any letter case; a missing or empty
            // value keeps false.
            if (fetchUrlAutoExtract != null && !"".equals(fetchUrlAutoExtract)) {
                noDefaultValueUrl = Boolean.parseBoolean(fetchUrlAutoExtract);
            }

            // default unique == true
            boolean unique = true;
            // unique defaults to true; only a non-empty value other than "true" (in any letter
            // case) turns it off.
            String uniqueStr = map.get("unique");
            if (uniqueStr != null && !"".equals(uniqueStr)) {
                unique = Boolean.parseBoolean(uniqueStr);
            }
            // default labelType ==1.
            if (labelType == null || "".equals(labelType.trim())) {
                // A blank label type, even one made of spaces, becomes "1"; a non-blank one is
                // kept untrimmed.
                labelType = "1";
            }
            param.setIsAbsolute(map.get("isAbsolute"));
            param.setAbsoluteUrlRegex(absoluteUrlRegex);
            // The href and src attributes, in any letter case, force isAbsolute to "true" whatever
            // the entry said.
            if (selectAttr != null) {
                if ("href".equalsIgnoreCase(selectAttr) || "src".equalsIgnoreCase(selectAttr)) {
                    param.setIsAbsolute("true");
                }
            }
            String isDefaultValue = map.get("isDefaultValue");
            param.setDefaultValue(map.get("defaultValue"));
            param.setIsDefaultValue(isDefaultValue);
            String isCantNull = map.get("isCantNull");
            String isTemp = map.get("isTemp");
            String excludeHtmlTags = map.get("excludeHtmlTags");
            // One String[] type token serves the three JSON array fields below. Each is parsed
            // only when non-empty and stays null otherwise.
            JsonUtil<String[]> typeexctag = new JsonUtil<String[]>() {
            };
            String[] exctags = null;
            if (excludeHtmlTags != null && !"".equals(excludeHtmlTags)) {
                exctags = typeexctag.fromJson(excludeHtmlTags);
            }

            String excludeTexts[] = null;
            if (excludeText != null && !"".equals(excludeText)) {
                excludeTexts = typeexctag.fromJson(excludeText);
            }
            // convertEncode
            String isConvertEncoding = null;
            String convertEncodeFromPage = map.get("convertEncode");
            String[] convertEncode = null;
            // A non-empty convertEncode array also sets isConvertEncoding to "true"; without one,
            // both stay null.
            if (convertEncodeFromPage != null && !"".equals(convertEncodeFromPage)) {
                isConvertEncoding = "true";
                convertEncode = typeexctag.fromJson(convertEncodeFromPage);
            }
            param.setIsConvertEncoding(isConvertEncoding);
            param.setConvertEncode(convertEncode);

            param.setLabelFilter(null);
            param.setName(selectName);
            param.setSelectExpress(selectExpress);
            param.setSelectType(selectType);
            param.setLabelType(labelType);
            param.setSelectAttr(selectAttr);
            param.setIsCantNull(isCantNull);
            param.setIsTemp(isTemp);
            param.setExcludeHtmlTags(exctags);
            param.setUnique(unique);
            param.setIsFetchUrl(isFetchUrl);
            param.setFetchUrlAutoExtract(noDefaultValueUrl);
            param.setIsRegexExcludeText(isRegexExcludeText);
            param.setExcludeText(excludeTexts);
            param.setIsDataOrigin(isDataOrigin);
            param.setDataOrigin(dataOrigin);
            param.setValueFromLabel(valueFromLabel);
            param.setRegexFilter(regexFilter);
            param.setFilterSort(filterSort);

            Crawler_DataRulesTable cdt = null;
            /** update action */
            if (ruleId != null) {
                // Matching first tries the entry's id, then version, name and label type.
                // Long.valueOf throws on a non-numeric id.
                cdt = m.findRuleById(Long.valueOf(ruleId));
            }
            /** update action */
            if (cdt == null) {
                cdt = m.findRule(rulesVerId, selectName, labelType);
            }
            /** update action with same label */
            if (cdt != null) {
                // An existing row is updated field by field from the entry. Fields not listed here
                // keep their stored values, and the index becomes the counter's value.
                cdt.setName(selectName);
                cdt.setRulesVerId(param.getRulesVerId());
                cdt.setSelectExpress(param.getSelectExpress());
                cdt.setSelectType(param.getSelectType());
                cdt.setSearchMode(param.getSearchMode());
                cdt.setSelectAttr(param.getSelectAttr());
                cdt.setIsCantNull(param.getIsCantNull());
                cdt.setIsTemp(param.getIsTemp());
                cdt.setUnique(param.getUniqueFlag());
                cdt.setAbsoluteUrlRegex(param.getAbsoluteUrlRegex());
                cdt.setIsAbsolute(param.getIsAbsolute());
                cdt.setIsFetchUrl(param.getIsFetchUrl());
                cdt.setFetchUrlAutoExtract(param.getFetchUrlAutoExtract());
                cdt.setIsRegexExcludeText(param.getIsRegexExcludeText());
                cdt.setExcludeText(param.getExcludeText());
                cdt.setIsDataOrigin(isDataOrigin);
                cdt.setDataOrigin(dataOrigin);
                cdt.setValueFromLabel(valueFromLabel);
                cdt.setIndex(defaultIndex);
                cdt.setRegexFilter(param.getRegexFilter());
                cdt.setFilterSort(param.getFilterSort());
                // defaultValue
                cdt.setIsDefaultValue(param.getIsDefaultValue());
                cdt.setDefaultValue(param.getDefaultValue());
                // convertEncode
                cdt.setIsConvertEncoding(isConvertEncoding);
                cdt.setConvertEncode(param.getConvertEncode());
            } else {
                // A new row takes the RulesParam fields, with the counter as its index. Its id
                // comes from param.getId(), which this method never sets.
                cdt = new Crawler_DataRulesTable(param.getId(), param.getRulesVerId(), param.getLabelType(),
                        param.getDefaultValue(), param.getIsAbsolute(), param.getIsCantNull(),
                        param.getLabelCombination(), param.getName(), param.getUnique(), param.getIsDataOrigin(),
                        param.getDataOrigin(), param.getValueFromLabel(), param.getIsDefaultValueFlag(),
                        param.getExcludeText(), param.getSearchAttr(), param.getRegexFilter(), param.getIsConvertEncoding(),
                        param.getFetchUrlFlag(), param.getFetchUrlRegex(), param.getSearchMode(),
                        param.getFilterSort(), param.getSiteIdByUrl(), param.getSortOrder(), param.getNoticeFlag(),
                        param.getReserved(), param.getSelectFilter(), param.getSelectValue(),
                        param.getSelectEncoding(), param.getParentId(), param.getIsTemp(), param.getMatchFilter(),
                        param.getDataSource(), param.getSearchSelect(), param.getConvertEncode(),
                        param.getSelectIndex(), param.getSearchExpression(), param.getIsRegexExcludeText(),
                        param.getFetchSource(), param.getIsDefaultValue(), param.getConvertEncodeFlag(),
                        param.getLabelPrefix(), param.getAbsoluteUrlRegex(), param.getLabelSuffix(),
                        param.getEscapeHtml(), param.getLabelStart(), param.getLabelEnd(), param.getReplaceRegex(),
                        param.getReplaceText(), param.getDateFormat(), param.getRuleGroup(), defaultIndex,
                        param.getSelectExpress(), param.getSelectType(), param.getSelectAttr(), param.getIsFetchUrl(),
                        param.getFetchUrlPattern(), param.getRegexExclude(), param.getUniqueFlag(),
                        param.getExcludeHtmlTags(), param.getFetchUrlAutoExtract());
            }
            // Only updated rows are removed from rulesMap, so rows inserted in this call are never
            // among the deletions below.
            if (cdt.getId() == null) {
                m.saveRule(cdt);
            } else {
                rulesMap.remove(cdt.getId());
                m.updateRule(cdt);
            }
            // 保存完是2 nextPage rules.
            if (labelType != null) {
                // After each type "2" entry, the next-link expression becomes "${name}", for
                // example "${next}" for an entry named next. The current page limit and match
                // rules values are read first and written back unchanged. The version is non-null
                // here, so saveNextLinkRules looks the rows up instead of inserting new ones.
                if ("2".equals(labelType)) {
                    Crawler_DataRulesTable maxTimes = m.findRule(rulesVerId, "SYS_VAR_NEXTPAGEMAXTIMES", labelType);
                    Crawler_DataRulesTable matchRules = m.findRule(rulesVerId, "SYS_VAR_NEXTLINKMATCHRULES", labelType);
                    saveNextLinkRules(siteId, rulesVerId, "${" + selectName + "}", maxTimes == null ? null
                            : maxTimes.getDefaultValue(), matchRules == null ? null : matchRules.getDefaultValue());
                }
            }
        }
        // delete old rules.
        if (rulesMap.size() > 0) {
            // The leftover ids, which are both the keys and the values of rulesMap, fill the
            // pre-sized array and are deleted in one call.
            Long[] dels = new Long[rulesMap.size()];
            dels = rulesMap.keySet().toArray(dels);
            m.deleteRules(siteId, rulesVerId, dels);
        }
        json.put("code", "1");
        json.put("msg", "success.");
        return json;
    }

    /**
     * Replaces a rule with one built from the RulesParam fields, keeping the stored index. The id
     * must exist, because oldRule is dereferenced for its index. Returns the repository's
     * updateRule result.
     */
    @Override
    public boolean updateRule(RulesParam param) {
        DataRulesRepository m = services.getDataRulesRepository();
        Crawler_DataRulesTable oldRule = m.findRuleById(param.getId());
        return m.updateRule(new Crawler_DataRulesTable(param.getId(), param.getRulesVerId(), param.getLabelType(),
                param.getDefaultValue(), param.getIsAbsolute(), param.getIsCantNull(), param.getLabelCombination(),
                param.getName(), param.getUnique(), param.getIsDataOrigin(), param.getDataOrigin(),
                param.getValueFromLabel(), param.getIsDefaultValueFlag(), param.getExcludeText(),
                param.getSearchAttr(), param.getRegexFilter(), param.getIsConvertEncoding(), param.getFetchUrlFlag(),
                param.getFetchUrlRegex(), param.getSearchMode(), param.getFilterSort(), param.getSiteIdByUrl(),
                param.getSortOrder(), param.getNoticeFlag(), param.getReserved(), param.getSelectFilter(),
                param.getSelectValue(), param.getSelectEncoding(), param.getParentId(), param.getIsTemp(),
                param.getMatchFilter(), param.getDataSource(), param.getSearchSelect(), param.getConvertEncode(),
                param.getSelectIndex(), param.getSearchExpression(), param.getIsRegexExcludeText(),
                param.getFetchSource(), param.getIsDefaultValue(), param.getConvertEncodeFlag(),
                param.getLabelPrefix(), param.getAbsoluteUrlRegex(), param.getLabelSuffix(), param.getEscapeHtml(),
                param.getLabelStart(), param.getLabelEnd(), param.getReplaceRegex(), param.getReplaceText(),
                param.getDateFormat(), param.getRuleGroup(), oldRule.getIndex(), param.getSelectExpress(),
                param.getSelectType(), param.getSelectAttr(), param.getIsFetchUrl(), param.getFetchUrlPattern(),
                param.getRegexExclude(), param.getUniqueFlag(), param.getExcludeHtmlTags(),
                param.getFetchUrlAutoExtract()));
    }

    /**
     * Deletes the given rule ids of a site and version through the repository and returns its
     * result.
     */
    @Override
    public boolean deleteRulesByIds(Long siteId, Long ruleVer, Long[] ids) {
        return services.getDataRulesRepository().deleteRules(siteId, ruleVer, ids);
    }

    /**
     * Runs a test crawl through the crawl executor and returns the records, spider, cookie, next
     * URL and the three timings as JSON. An IOException is logged and yields null.
     */
    @Override
    public String testRules(Long siteId, Long rulesVerId, String nextUrl, String cookie, Long[] ids) {

        CrawlerProvider provider;
        try {
            provider = services.getCrawlExecutor();
            CrawlResult result = provider.crawl(siteId, rulesVerId, nextUrl, cookie, ids);
            return JsonUtil.toJson(new CrawlResponse(result.getRecords(), result.getSpider(), result.getCookie(),
                    result.getNextUrl(), result.getFetchTime(), result.getParseTime(), result.getTotalTime()));
        } catch (IOException ex) {
            ErrorLogger.logError(ex);
            return null;
        }
    }

    /**
     * Prefixes the text report from runRulesTest with its size and timings. The length counted is
     * that of the content runRulesTest wrote back, which is the report text, in chars divided by
     * 1024. For example, 2560 chars give "2.5KB" and 1,536,000 give "1,500KB". The size line
     * appears only when the crawl counted rows.
     */
    @Override
    public String formatTestReport(Long siteId, Long rulesVerId, String nextUrl, String cookie, Long[] ids) {

        CrawlResult result = runRulesTest(siteId, rulesVerId, nextUrl, cookie, ids);
        int length = 0;
        if (result.getContent() != null) {
            length = result.getContent().length();
        }
        long fetchTime = result.getFetchTime();
        long parseTime = result.getParseTime();
        long totalTime = result.getTotalTime();
        NumberFormat format = new DecimalFormat("#,##0.###");
        String output = "";
        if (result.getTotalCount() > 0) {
            output += "Content-Length：" + format.format(length / 1024.0) + "KB\r\n";
        }
        output += Messages.format("test.crawl.time", fetchTime, parseTime, totalTime) + "\r\n";
        output += result.getContent();
        return output;
    }

    /**
     * Runs a test crawl and replaces the result's content with a CRLF text report. The report
     * holds the spider, cookie, next URL (or a not-matched message) and any crawl log. It then
     * lists numbered rows of name>value pairs with page summaries, or the raw content when no
     * records came back. On IOException it returns a fresh result whose content is the exception
     * text.
     */
    public CrawlResult runRulesTest(Long siteId, Long rulesVerId, String nextUrl, String cookie, Long[] ids) {

        CrawlerProvider provider;
        try {
            provider = services.getCrawlExecutor();
            CrawlResult result = provider.crawl(siteId, rulesVerId, nextUrl, cookie, ids);
            StringBuffer sb = new StringBuffer();
            if (result.getSpider() != null) {
                sb.append("Spider: " + result.getSpider());
                sb.append("\r\n");
            }
            if (result.getCookie() != null) {
                sb.append("Cookie: " + result.getCookie());
                sb.append("\r\n");
            }
            String outNextUrl = result.getNextUrl();
            if (outNextUrl == null) {
                outNextUrl = Messages.format("crawlRules.test.next.url.notMatch");
            }
            sb.append(Messages.format("crawlRules.test.next.url", outNextUrl));
            sb.append("\r\n");
            if (result.getLog() != null) {
                sb.append("\r\n");
                sb.append(result.getLog());
                sb.append("\r\n");
                sb.append("\r\n");
            }
            // c counts the rows in the current page and d the finished pages. With pageSize 10 and
            // 25 rows, summary lines follow rows 10 and 20 (d is 1, then 2), and the 5 leftover
            // rows give a third. With pageSize 0, no per-page lines appear and one result2 line
            // ends the list.
            int totalRows = result.getTotalCount();
            int c = 0;
            int d = 0;
            int rowNo = 1;
            int pageSize = result.getPageSize();
            List<List<DataBean>> items = result.getRecords();
            if (items != null && !items.isEmpty()) {
                sb.append(Messages.format("crawl.html.test.total", totalRows));
                sb.append("\r\n");
                sb.append("----------------------------------------------------------------------\r\n");
                for (List<DataBean> item : items) {
                    sb.append(rowNo + ".\r\n");
                    rowNo++;
                    for (DataBean data : item) {
                        String value = data.getValue();
                        if (value != null) {
                            // HTML <br> breaks become CRLF, and a null value prints as empty.
                            value = value.replaceAll("<br>", "\r\n");
                        } else {
                            value = "";
                        }
                        sb.append("Data:[" + data.getName() + ">" + value + "]").append('\r').append('\n');
                    }
                    sb.append("----------------------------------------------------------------------\r\n");
                    c++;
                    if (pageSize != 0 && c % pageSize == 0) {
                        d++;
                        c = 0;
                        sb.append(Messages.format("crawl.html.test.result1", d, pageSize));
                        sb.append("\r\n");
                    }
                }
                if (c != 0) {
                    d++;
                    if (pageSize == 0) {
                        sb.append(Messages.format("crawl.html.test.result2", d));
                        sb.append("\r\n");
                    } else {
                        sb.append(Messages.format("crawl.html.test.result1", d, pageSize));
                        sb.append("\r\n");
                    }
                }
                // timeout error message.
                if (result.isTimeout()) {
                    // The timeout notice is added only when records exist; the no-record branch
                    // shows just the raw content.
                    sb.append(Messages.format("crawl.html.test.timeout"));
                    sb.append("\r\n");
                }
            } else {
                sb.append(result.getContent());
                sb.append("\r\n");
            }
            result.setContent(sb.toString());
            return result;
        } catch (IOException ex) {
            ErrorLogger.logError(ex);
            CrawlResult result = new CrawlResult();
            result.setContent(ex.toString());
            return result;
        }
    }

    /**
     * Previews a crawl of nextUrl using the site's form for the given version and rule ids, and
     * returns a text message. The message holds a size line, the timings, the content and the next
     * URL or a not-matched message. An unknown site returns the site.not.found message. An
     * exception from the API becomes the content and is logged, and the timings then come from the
     * empty result.
     */
    @Override
    public String testNextUrl(Long siteId, Long rulesVerId, String nextUrl, Long[] ids) {

        CrawlResult result = new CrawlResult();
        Crawler_SiteTable task = services.getSiteDao().findById(siteId);
        if (task == null) {
            return Messages.format("site.not.found");
        }
        String msg = "";

        CrawlConfig conf = services.getCrawlDataCache().createForm(task, rulesVerId, ids);

        try {
            CrawlApi api = services.getCrawlApiFactory().createApi(null);
            result = api.crawlPreview(JsonUtil.toJson(conf), nextUrl);
        } catch (Exception ex) {
            result.setContent(ex.toString());
            ErrorLogger.logException(ex);
        }
        // The size here is that of the preview content, in chars divided by 1024, and the size
        // line appears only when rows were counted.
        int length = result.getContent().length();
        long fetchTime = result.getFetchTime();
        long parseTime = result.getParseTime();
        long totalTime = result.getTotalTime();
        NumberFormat format = new DecimalFormat("#,##0.###");

        String outNextUrl = result.getNextUrl();
        if (outNextUrl == null) {
            outNextUrl = Messages.format("crawlRules.test.next.url.notMatch");
        }
        if (result.getTotalCount() > 0) {
            msg += "Content-Length：" + format.format((length / 1024.0)) + "KB\r\n";
        }
        msg += Messages.format("test.crawl.time", fetchTime, parseTime, totalTime) + "\r\n";
        msg += result.getContent() + "\r\n";
        msg += Messages.format("crawlRules.test.next.url", outNextUrl);
        return msg;
    }

    /**
     * Logs a notice and returns null whatever the input.
     */
    @Override
    public String unsupportedOperation(Long siteId, Long ruleId, String js) {
        AppLogger.info("not implements.");
        return null;
    }

    /**
     * Fetches one URL with either a fresh config or a stored site's config. With no site id, a
     * blank config is used, plus the JS plugin if JS is asked for and a plugin exists. With a site
     * id, the site's cached form and its rules from findRules(siteId, -1) are used, and an unknown
     * site returns a not-found message.
     */
    public CrawlResult fetchPage(Long siteId, String url, boolean isJs) {

        CrawlResult result = new CrawlResult();
        result.setUrl(url);

        List<CrawlRule> rules = null;
        CrawlConfig conf;
        if (siteId == null) {
            conf = new CrawlConfig();
            conf.setSession(null);
            conf.setUrlFetchPlugin(null);
            if (isJs) {
                Long pluginId = services.getPluginDao().findPluginId(null);
                if (pluginId != null) {
                    FetchRequest plugin = services.getPluginDao().findPlugin(pluginId);
                    conf.setUrlFetchPlugin(plugin);
                }
            }
        } else {
            Crawler_SiteTable task = services.getSiteDao().findById(siteId);
            if (task == null) {
                result.setContent(Messages.format("site.not.found"));
                return result;
            }
            conf = services.getCrawlDataCache().getFormForSite(task);
            rules = services.getRuleRecordDao().findRules(siteId, -1);
        }
        // A config with no session gets one carrying the system user agent and cookie, so the
        // getSession() call below never sees null.
        if (conf.getSession() == null) {
            CrawlSession session = new CrawlSession();
            session.setUserAgent(services.getSystemConfig().getHttpRequestUserAgent());
            session.setCookie(services.getSystemConfig().getCookie());
            conf.setSession(session);
        }
        // Rules are attached only when non-empty; otherwise any rules the session already had stay
        // in place.
        if (rules != null && !rules.isEmpty()) {
            conf.getSession().setRules(rules);
        }
        CrawlApi api = services.getCrawlApiFactory().createApi(null);
        try {
            result = api.crawlSimple(JsonUtil.toJson(conf), url);
        } catch (Exception ex) {
            // On failure, the result built at the start, which already holds the URL, is returned
            // with the error text as its content.
            String msg = ex.toString();
            result.setContent("Fetch URL '" + url + "' exception, log:" + msg);
            ErrorLogger.logError("Spider:" + api.getMode(), ex);
        } finally {
            // The finally block names the spider on both the success and failure paths of the
            // crawl.
            result.setSpiderName(api.getMode());
        }
        return result;
    }

    /**
     * Delegates to the repository's updateValue and returns its result.
     */
    @Override
    public boolean updateRuleValue(Long ruleId, Long ruleVersion, Long id, String newValue, String labelType) {
        DataRulesRepository repository = services.getDataRulesRepository();
        return repository.updateValue(ruleId, ruleVersion, id, newValue, labelType);
    }

    /**
     * Fetches url through the site's URL fetch plugin, using request settings from the site's
     * stored HTTP request. It then runs a rules test on the same URL and cookie. Returns the
     * plugin's result map as JSON, with content set to the test report. A missing site throws
     * EntityNotFoundException.
     */
    @Override
    public String fetchPageViaPlugin(Long siteId, String url, String filterRegex) {
        String cookie = null;
        List<String> params = null;
        String chartset = null;
        String origin = null;
        Map<String, String> headers = null;
        Crawler_SiteTable task = services.getSiteDao().findById(siteId);
        if (task == null) {
            throw new EntityNotFoundException(Messages.format("site.not.found"));
        }
        // Charset, post data, cookie, origin and headers stay null when the site has no linked
        // request or the request loads as null.
        if (task.getHttpRequestId() != null) {
            CrawlSession session = services.getHttpRequestStore().loadRequest(task.getHttpRequestId());
            if (session != null) {
                chartset = session.getCharset();
                params = session.getPostData();
                cookie = session.getCookie();
                origin = session.getOrigin();
                headers = session.getHeaders();
            }
        }
        // The plugin settings put the given regex in as an exclude filter and set both timeouts to
        // the string "5000".
        Map<String, String> ch = new HashMap<String, String>();
        ch.put("js.filter.regexs", filterRegex);
        ch.put("js.filter.type", "exclude");
        ch.put("timeout.javascript", "5000");
        ch.put("timeout.connection", "5000");

        UrlFetchPlugin service = new PooledUrlFetchPlugin(services, task.getUrlfetchPluginId());
        UrlFetchPluginBo bo;
        Map<String, String> result;
        CrawlResult responseResult;
        try {
            bo = new UrlFetchPluginBo(ch, headers, url, chartset, params, cookie, origin);
            // The plugin call runs first. The test crawl that follows uses a null version, null
            // rule ids and the stored cookie, and its report, not the plugin's page, fills the
            // content key.
            result = service.execute(bo);
            // execute javascript filter rules.
            responseResult = runRulesTest(siteId, null, url, cookie, null);
        } catch (IOException e) {
            // On an IOException from either call, the plugin output is discarded: an empty map is
            // returned with the exception text as its only content.
            result = new HashMap<String, String>();
            responseResult = new CrawlResult();
            responseResult.setContent(e.toString());
            ErrorLogger.logException(e);
        }
        // HashMap.put replaces any content key the plugin returned.
        result.put("content", responseResult.getContent());
        return JsonUtil.toJson(result);
    }

    /**
     * Returns the CrawlResult from runRulesTest as an Object for API callers.
     */
    @Override
    public Object runRulesTestForApi(Long siteId, Long rulesVerId, String nextUrl, String cookie, Long[] ids) {
        return runRulesTest(siteId, rulesVerId, nextUrl, cookie, ids);
    }

    /**
     * Returns the CrawlResult from fetchPage as an Object for API callers.
     */
    @Override
    public Object fetchPageForApi(Long siteId, String url, boolean isJs) {
        return fetchPage(siteId, url, isJs);
    }

}
