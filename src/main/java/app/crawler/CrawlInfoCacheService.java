/*
 * Resolves a crawl data form by its digest key through three tiers: the in-memory cache, then the
 * newest local table row, then a remote service at the given url. A remote result is written to
 * the table and the cache, so later lookups stop at an earlier tier. deleteCacheEntry clears both
 * the table and the cache for a key, which forces the next lookup to reload.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlInfoCacheTable;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;

import javax.jdo.PersistenceManager;

/**
 * 获取web端缓存的数据表单数据
 */
public final class CrawlInfoCacheService implements CrawlCache {

    private AppContext app;

    public CrawlInfoCacheService(AppContext app) {
        this.app = app;
    }

    @Override
    public boolean deleteCacheEntry(String hex) {
        // Matches every row whose md5Digest equals hex, so all stored versions for that key are
        // deleted; the method returns true regardless.
        String sql = "select from " + Crawler_CrawlInfoCacheTable.class.getName() + " where md5Digest=='" + hex + "'";
        app.getDao().deleteByQuery(sql);
        app.getCacheManager().getCrawlDataCache().remove(hex);
        return true;
    }

    @Override
    public CrawlConfig getCrawlData(String hex, String url) {
        CrawlConfig crawlData = null;
        // Cache hits return without taking the lock.
        if (app.getCacheManager().getCrawlDataCache().containsKey(hex)) {
            crawlData = app.getCacheManager().getCrawlDataCache().get(hex);
        } else {
            // Locking on this instance serializes every cache miss on this service.
            synchronized (this) {
                String sql = "select from " + Crawler_CrawlInfoCacheTable.class.getName() + " where md5Digest=='" + hex + "' order by createDate desc";
                PersistenceDao localDao = app.getDao();
                PersistenceSession s = SpiderSessionProvider.getInstance().getSession(localDao.getPersistenceManagerFactory());
                PersistenceManager pm = s.getPersistenceManager();
                try {
                    // With the rows ordered by createDate descending, the range 0..1 yields only
                    // the newest row.
                    List<Crawler_CrawlInfoCacheTable> models = localDao.doFindByQueryRange(pm, sql, 0, 1);
                    if (models != null && !models.isEmpty()) {
                        crawlData = models.get(0).getCrawlDataForm();
                    }
                } catch (Exception e) {
                    // A failed query is only logged as a warning, and the lookup falls through to
                    // the remote fetch.
                    ErrorLogger.logWarning(e.getMessage());
                } finally {
                    // The session is closed before the remote call, so it is not held open during
                    // network I/O.
                    s.close();
                }

                // 本地没有时从web端拉取并写入本地表
                if (crawlData == null) {
                    try {
                        AppLogger.debug("url:" + url + ",md5:" + hex);
                        CrawlDataRemoteService webClient = RemoteProxyFactory.createRemoteProxyWithHeaders(CrawlDataRemoteService.class, url, true, null);
                        crawlData = webClient.fetchCrawlData(hex);

                        if (crawlData != null) {
                            Crawler_CrawlInfoCacheTable table = new Crawler_CrawlInfoCacheTable();
                            table.setCrawlDataForm(crawlData);
                            table.setCreateDate(new Date());
                            table.setMd5Digest(hex);
                            // The row is stamped with the current date, making it the newest match
                            // for later queries.
                            localDao.saveOrUpdate(table);
                        }
                    } catch (MalformedURLException e1) {
                        ErrorLogger.logException(e1);
                    }
                }
                // Null results are not cached, so the next call retries both the table and the
                // remote service.
                if (crawlData != null) app.getCacheManager().getCrawlDataCache().put(hex, crawlData);
            }
        }

        return crawlData;
    }

}
