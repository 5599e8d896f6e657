package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlInfoCacheTable;
import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The deploy targets of the sites ({@code Crawler_DeployTable}), and the crawl forms deployed for a site and rule
 * version ({@code Crawler_CrawlInfoCacheTable} and their cache entries).
 */
public class DeployDao {

    private final AppContext context;

    public DeployDao(AppContext context) {
        this.context = context;
    }

    public void insert(Crawler_DeployTable deploy) {
        context.getDao().saveOrUpdate(deploy);
    }

    public void update(Crawler_DeployTable deploy) {
        context.getDao().update(deploy);
    }

    /**
     * Every site and every deploy time, filtered by rules version only.
     */
    public List<Crawler_DeployTable> findByRulesVerId(Long rulesVerId) {
        return findDeployTables(null, null, rulesVerId);
    }

    public void deleteDeploy(Crawler_DeployTable deploy) {
        context.getDao().deleteById(Crawler_DeployTable.class, deploy.getId());
    }

    /**
     * True when the site has at least one stored target.
     */
    public boolean hasDeployRecords(Long siteId) {
        return context.getDao().countByQuery("select from " + Crawler_DeployTable.class.getName()
                + " where siteId==" + siteId) > 0;
    }

    /**
     * Drops the crawl form deployed for the site and rule version (the site's own form when rulesVerId is null),
     * so that the next crawl builds it from the site as it is now.
     */
    public void removeDeploy(Crawler_SiteTable site, Long rulesVerId) {
        // Without a digest no cache entry is removed, but the stored forms below are still
        // deleted.
        String digest = site.getCacheMd5Digest();
        if (digest != null) {
            // The cache key is the digest for the site's own form, or digest + ">" + version, e.g.
            // "ab12" and 7 give "ab12>7".
            context.getCacheManager().getCache().remove(rulesVerId == null ? digest : digest + ">" + rulesVerId);
        }
        // A null rulesVerId reads as rulesVerId==null, which matches the site's own form.
        context.getDao().deleteByQuery("select from " + Crawler_CrawlInfoCacheTable.class.getName() + " where siteId=="
                + site.getId() + " & rulesVerId==" + rulesVerId);
    }

    /** The targets of the site (of every site when null) that deploy at the given time (any when null). */
    public List<DeployTarget> findDeployTargets(Long siteId, String when) {
        List<DeployTarget> targets = new ArrayList<DeployTarget>();
        List<Crawler_DeployTable> tables = findDeployTables(siteId, when, null);
        if (tables != null) {
            for (Crawler_DeployTable table : tables) {
                targets.add(loadTarget(table));
            }
        }
        return targets;
    }

    /** The stored targets of the site and rule version (either may be null for all); all deploy at ACTIVE. */
    public List<Crawler_DeployTable> findDeployTables(Long siteId, String when, Long rulesVerId) {
        // Stored targets all deploy at ACTIVE, so asking for any other period finds none.
        if (when != null && !StatPeriod.ACTIVE.name().equals(when)) {
            return new ArrayList<Crawler_DeployTable>();
        }
        // Each clause starts with " & ". substring(2) drops the leading " &", so siteId 5 and
        // version 9 give " where siteId==5 & rulesVerId==9".
        String filter = (siteId == null ? "" : " & siteId==" + siteId)
                + (rulesVerId == null ? "" : " & rulesVerId==" + rulesVerId);
        return context.getDao().findByQuery("select from " + Crawler_DeployTable.class.getName()
                + (filter.isEmpty() ? "" : " where" + filter.substring(2)) + " order by id");
    }

    public Crawler_DeployTable resolveDeployTable(Long id) {
        return context.getDao().findById(Crawler_DeployTable.class, id);
    }

    public DeployTarget loadTarget(Crawler_DeployTable table) {
        return new DeployTarget(table);
    }

    /**
     * Saves the deploy target of a task form for its site and rules version: the one of that name is updated, else
     * a new one is added. The form's one type (dbType) is both the deploy type and the database type. Returns its id.
     */
    public Long saveDeploy(DbConnectionConfig config) {
        List<Crawler_DeployTable> found = context.getDao().findByQueryWithParams("select from "
                + Crawler_DeployTable.class.getName() + " where siteId==" + config.getSiteId() + " && rulesVerId=="
                + config.getRulesVerId() + " && name==:name", config.getDeployName());
        // A target already stored under this name is updated in place and keeps its id.
        Crawler_DeployTable deploy = found == null ? new Crawler_DeployTable() : found.get(0);
        deploy.setSiteId(config.getSiteId());
        deploy.setRulesVerId(config.getRulesVerId());
        deploy.setName(config.getDeployName());
        deploy.setDeployUrl(config.getDeployUrl());
        deploy.setSiteIdByURL(config.getSiteIdByUrl());
        deploy.setLabelByURL(config.getLabelByUrl());
        deploy.setDeployParams(config.getDeployParams());
        deploy.setDeployType(config.getDeployType());
        // The form's one type goes to both the deploy type and the database type.
        deploy.setDbType(config.getDeployType());
        deploy.setDbHost(config.getDbHost());
        deploy.setDbPort(config.getDbPort());
        deploy.setDbName(config.getDbName());
        deploy.setDbUser(config.getDbUser());
        deploy.setDbPassword(config.getDbPassword());
        context.getDao().saveOrUpdate(deploy);
        return deploy.getId();
    }
}
