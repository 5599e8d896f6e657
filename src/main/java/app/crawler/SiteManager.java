package app.crawler;

/**
 * Site management as JSON: the methods of {@link SiteManagerImpl}, which {@link SiteTaskFacade} calls.
 */
public interface SiteManager {

    String listSitesJson();

    String getSiteJson(Long siteId);

    Long addSite(SiteInput siteInput);

    boolean updateSite(SiteInput siteInput);

    boolean deleteSite(Long siteId);

    String checkSiteRemovable(Long siteId);

    boolean deleteSiteData(Long siteId);

    boolean isNameTaken(Long siteId, String name);

    boolean verifySite(Long siteId);

    /**
     * autoInterval is a primitive here, so unlike SiteInput's Boolean it cannot be null.
     */
    void updateInterval(Long siteId, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax);

    boolean recountSites();

    Integer countSites();

    String listSitesPage(Integer start, Integer end);

    String updatePin2Sidebar(Long siteId, boolean pin2Sidebar);

    boolean resetPin2Sidebar(Long[] siteIds, boolean pin2Sidebar);
}
