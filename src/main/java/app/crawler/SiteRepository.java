/*
 * Declares the persistence operations on site records: lookups by id, key or first record,
 * listing, paging and counting, and inserts, updates, saves, merges and deletes. It also covers
 * interval changes, sidebar pinning, and checks or counts of sites by HTTP request, URL-fetch
 * plugin config or URL-check id. Most writes report success as a boolean, while persist and
 * saveSite return an id and insertSite returns a site record.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;

public interface SiteRepository {
    List<Crawler_SiteTable> findAll();

    Crawler_SiteTable findFirst();

    boolean exists(Long siteId);

    Crawler_SiteTable findById(Long siteId);

    Crawler_SiteTable findByKey(Long siteId);

    Long persist(Crawler_SiteTable site);

    boolean deleteById(Long siteId);

    boolean update(Crawler_SiteTable site);

    boolean save(Crawler_SiteTable site);

    boolean isNameTaken(Long siteId, String name);

    List<Crawler_SiteTable> findAllOrderByName();

    boolean releaseSite(Long siteId);

    boolean touchSitesByUrlfetchPlugin(Long pluginConfigId);

    boolean touchSitesByHttpRequest(Long httpRequestId);

    boolean merge(Crawler_SiteTable site);

    int countByUrlCheckId(Long urlCheckId);

    Crawler_SiteTable insertSite(String name, String url, Integer recordCount, Long lastUpdate,
                                 boolean active, Long groupId, boolean embedded, Integer maxRecords,
                                 Integer version, Integer popupDelay, boolean showPopup, Integer timezone,
                                 Integer severity, Boolean archive, String customField, int statusCode);

    Long saveSite(Crawler_SiteTable site, String name, boolean active, Long groupId, boolean embedded,
                  Integer maxRecords, Integer version, Integer popupDelay, Integer timezone,
                  Integer severity, Boolean archive, Integer customField, int statusCode);

    Integer adjustInterval(Long siteId, int step);

    Integer updateInterval(Long siteId, boolean autoInterval, Integer interval, Integer intervalMin, Integer intervalMax);

    List<Crawler_SiteTable> pageSites(Integer page, Integer pageSize);

    Integer countAll();

    Crawler_SiteTable updatePin2Sidebar(Long siteId, boolean pin2Sidebar);

    List<Crawler_SiteTable> findByPin2Sidebar(boolean pin2Sidebar);

    /**
     * Unlike isHttpRequestUsed, this check also takes a site id, so a caller can ask about use by
     * sites other than the given one.
     */
    boolean isHttpRequestUsedByOtherSite(Long siteId, Long httpRequestId);

    boolean isHttpRequestUsed(Long httpRequestId);

    boolean unpinAll();
}
