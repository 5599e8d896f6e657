/*
 * Stores crawl URLs per site in a JDO-style datastore and keeps a per-site URL counter in step
 * with every insert and delete. Every lookup filters on the 64-bit FNV-1 hash of the URL together
 * with the site ID and the exact URL string, so the hash narrows the search and the string
 * comparison rules out collisions. addUrl is the central write path, and saveUrls feeds it. addUrl
 * checks the URL, inserts or revives the record, removes duplicate rows and, for sites set to auto
 * and realtime crawling, puts a crawl task on the site's queue. Status value -44 marks a URL as
 * invalid throughout.
 */
package app.crawler;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jdo.PersistenceManager;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 地址存储管理。
 *
 * <ul>
 * <li>删除不一致的地址</li>
 * <li>获取站点的地址</li>
 * <li>获取地址信息</li>
 * <li>存储地址信息</li> 
 * </ul>
 *
 */
public final class CrawlUrlManager implements SiteUrlDao {
	
    
    /**
     * Context that supplies the DAOs, the counter store, the statistics API and the task queue
     * used by every method.
     */
    private AppContext storage;
    
    /**
     * Maps each URL-hash string to one canonical instance, so that concurrent addUrl calls for the
     * same hash lock the same monitor within this manager instance. Weak references let unused
     * entries be collected.
     */
    private Interner<String> urlInterner = 
            Interners.newWeakInterner();
    
	/**
	 * 初始化地址管理工具实例。
	 * @param storage 服务上下文
	 */
	public  CrawlUrlManager(final AppContext storage) {
	    this.storage = storage;
	}
	
	/**
	 * 解析批量信息。
	 * @param url 原始地址
	 * @param siteId 站点ID
	 * @param data 批量信息
	 * @return boolean 成功返回 true
	 */
	@Override
	public boolean saveUrls(
		final String url, final Long siteId, final String data
	){
        // data is expected to be a JSON object whose keys are base URLs and whose values are lists
        // of links found on those pages.
        final JSONObject jsonObject = JSONObject.fromObject(data);
        final Map<String, List<String>> urlsMap = 
            (Map<String, List<String>>) JSONObject.toBean(jsonObject, Map.class);
        for (final String key : urlsMap.keySet()) {
            try {
                // A malformed key skips its whole link list; the error is logged in the outer
                // catch.
                final URL u = new URL(key);
                for (final String newUrl : urlsMap.get(key)) {
                    try {
                        addUrl(
                            new URL(u, newUrl).toString(), 
                            siteId, null, null, null
                        );
                    } catch (final Exception ex) {
                        // A failure on one link is logged and the loop moves on to the next link
                        // of the same key.
                        ErrorLogger.error(
                                "SAVE ERROR.\n\tsiteId:" + siteId + "\n\turl:" 
                                        + key, ex
                        );
                    }
                }
            } catch (final MalformedURLException ex) {
                ErrorLogger.log(ex);
            }
        }
		// Returns true even when some or all links failed.
		return true; 
	}
    
    /**
     * 获取 ID 对应地址。
     *
     * @param id 地址ID
     * @return 地址
     */
    @Override
    public String getUrlById(final Long id) {
        // The ID is concatenated straight into the query text. A lookup with no matching row
        // returns null, not an exception.
        final String query = "select from "
                + Crawler_CrawlUrlTable.class.getName()
                + " where id==" + id;
        final List<Crawler_CrawlUrlTable> res =
            storage.getDao().findByQuery(
                query
            );
        if (res == null || res.size() == 0) {
            return null;
        } else {
            return res.get(0).getUrl();
        }
    }
    
    /**
     * 获取 ID 对应地址 MODEL。
     *
     * @param id 地址ID
     * @return 地址
     */
    @Override
    public Crawler_CrawlUrlTable findById(final Long id) {
        return storage.getDao().findById(
                Crawler_CrawlUrlTable.class, id
            );
    }

    /**
     * 获取 ID 对应地址 MODEL。
     *
     * @param siteId 站点ID
     * @param url 地址
     * @return 地址实例
     */
    @Override
    public Crawler_CrawlUrlTable findByUrl(final Long siteId, final String url) {
        final PersistenceDao crawlDao = storage.getDao();
        // The same hash function as addUrl, so a URL finds the record stored under its exact,
        // unnormalized string.
        final Long urlKey = hashUrl(url);
        final String query = "select from "
            + Crawler_CrawlUrlTable.class.getName()
            + " where urlHash==" + urlKey + " & siteId==" + siteId
            + " & url==urlParam parameters String urlParam";
        final List<Crawler_CrawlUrlTable> res =
            crawlDao.findByQueryWithParams(query, url);
        if (res == null || res.size() == 0) {
            return null;
        } else {
            return res.get(0);
        }
    }

    /**
     * 添加地址。
     *
     * <p>已经存在的地址需要更新实例。</p>
     *
     * @param url 地址
     * @param siteId 站点
     * @param logId 数据日志ID
     * @param originId 原始地址文档ID
     * @param logAction 数据日志操作
     * @return boolean 成功返回 true
     */
    @Override
    public boolean addUrl(
            final String url, final Long siteId,
            final Long logId, final Long originId, final String logAction) {
        final PersistenceDao crawlDao = storage.getDao();
        // Null or blank input returns false before any datastore access.
        if (url == null) { return false; }
        final String inputUrl = url.trim();
        if ("".equals(inputUrl)) {
            return false;
        }
        final Crawler_SiteTable crawlSite =
            storage.getSiteDao().findById(siteId);
        String urlRegex = "^https?://";
        if (crawlSite.getUrlCheckRegex() != null
                && !"".equals(crawlSite.getUrlCheckRegex())) {
            urlRegex = crawlSite.getUrlCheckRegex();
        }
        final Pattern p = Pattern.compile(urlRegex);
        // find() matches anywhere in the string, so a site regex without a ^ anchor can accept
        // URLs that only contain the pattern.
        if (!p.matcher(inputUrl).find()) {
            return false;
        }
        
        Long urlHash = hashUrl(inputUrl);
        final String query = "select from "
                + Crawler_CrawlUrlTable.class.getName()
                + " where urlHash==" + urlHash + " & siteId==" + siteId
                + " & url==urlParam parameters String urlParam";
        // Serializes the check-then-insert below for equal hashes, so two threads adding the same
        // URL do not both see no rows and insert twice.
        synchronized (urlInterner.intern(String.valueOf(urlHash))) {
            List<Crawler_CrawlUrlTable> results = 
                    crawlDao.findByQueryWithParams(query, inputUrl);
            Crawler_CrawlUrlTable urlValue = null;
            if (results == null || results.isEmpty()) {
                // 新增
                urlValue = new Crawler_CrawlUrlTable();
                urlValue.setSiteId(siteId);
                urlValue.setUrl(inputUrl);
                // Status 0 with isInvalid false is the state that updateStatus and resetUrlStatus
                // also produce for any status other than -44.
                urlValue.setStatus(0);
                urlValue.setIsInvalid(false);
                urlValue.setCreateDate(new Date());
                urlValue.setUrlHash(hashUrl(inputUrl));
                urlValue.setOriginId(originId);
                urlValue.setFetchTimes(0);
                crawlDao.saveOrUpdate(urlValue);
                // The CU counter counts stored URLs per site. Every insert adds 1 and every delete
                // path subtracts what it removed.
                this.storage.getCounterStore().increment(
                        1, StatisticType.CU.name(), siteId.toString()
                );
                storage.getStatisticsApi().recordDailyCount(
                        1, StatisticType.DAU.name(), siteId
                );
            } else {
                urlValue = results.get(0);
                // A URL previously marked invalid (-44) is revived to status 0 and becomes valid
                // again when it is added anew. Other statuses are left unchanged.
                if (urlValue.getStatus().intValue() == -44) {
                    urlValue.setStatus(0);
                    urlValue.setIsInvalid(false);
                    urlValue.setUpdateDate(new Date());
                    urlValue.setOriginId(originId);
                    crawlDao.update(urlValue);
                }
                
                // 删除重复的地址记录
                int rsSize = results.size();
                // Keeps the first row and deletes the rest. For example, 3 matching rows means 2
                // deletes and a counter change of 1 - 3 = -2.
                if(rsSize>1) {
                    for (int i = 1;i<rsSize;i++) {
                        crawlDao.deleteByObject(results.get(i));
                    }
                    this.storage.getCounterStore().increment(
                            1 - rsSize, StatisticType.CU.name(), siteId.toString()
                    );
                }
            }
            // Runs for both new and existing URLs, so re-adding a known URL on a realtime site
            // queues another crawl.
            if (crawlSite.isAuto()&&crawlSite.isRealtimeCrawl()) {
                final String queue = crawlSite.getQueueName();
                Long newLogId = logId;
                if (newLogId != null) {
                    final CrawlDataLogDao eventDao = storage.getCrawlDataLogDao();
                    // A log that belongs to a different site is not reused; a new CRAWL task
                    // record is created for this site and its queue.
                    if (!eventDao.findLog(newLogId).getSiteId().equals(siteId)) {
                        newLogId = eventDao.addTaskRecord(
                                newLogId, siteId,
                                            "CRAWL",
                                            queue
                        );
                    }
                }
                int fetchTimes = 0;
                // Stored records may lack fetchTimes, in which case the task is queued with 0.
                if(urlValue.getFetchTimes()==null) {
                    fetchTimes = 0;
                }else {
                    fetchTimes = urlValue.getFetchTimes();
                }
                this.storage.getTaskQueue()
                    .enqueueCrawlData(
                        siteId, urlValue.getId(), inputUrl, inputUrl,
                                false, false, null, 0, queue, newLogId, 0, 
                                1, 0, crawlSite.getDelay(), 
                                0, 0, fetchTimes
                    );
            }
        }
        // Returns true once the URL is stored, whether or not a crawl task was queued.
        return true;
    }

    private Long hashUrl(final String u) {
		return HashUtil.FNV1_64_HASH.hash64(u);
    }
    
    /**
     * 批量删除地址。
     *
     * @param siteId 网站ID
     * @param urls 地址
     * @return 删除的地址个数
     */
    @Override
    public int deleteUrls(final Long siteId, final String[] urls) {
        // Sums the rows deleteUrl reports for each URL, so the total can count more than one row
        // per URL if duplicates existed.
        int counter = 0;
        for (final String url : urls) {
            counter += deleteUrl(siteId, url);
        }
        return counter;
    }
    
    /**
     * 删除单个地址。
     *
     * @param siteId 网站ID
     * @param url 地址
     * @return 删除的地址个数
     */
    @Override
    public int deleteUrl(final Long siteId, final String url) {
        final PersistenceDao crawlDao = storage.getDao();
        final Long urlKey = hashUrl(url);
        final String query = "select from "
                + Crawler_CrawlUrlTable.class.getName()
                + " where urlHash==" + urlKey
                + " && siteId==" + siteId + " & url==urlParam parameters String urlParam";
        // A null count from the DAO is treated as 0 deleted rows.
        final Long rsCount = crawlDao.deleteByQueryWithParams(query, url);
        int n = 0;
        if (rsCount != null) {
            n = rsCount.intValue();
        }
        // Decrements the site counter by the number actually removed; when n is 0 the increment is
        // 0.
        this.storage.getCounterStore().increment(
            -n, StatisticType.CU.name(), siteId.toString()
        );
        return n;
    }

    /**
     * 删除地址。
     * @param crawlUrl 地址实例
     * @return 成功删除返回 true
     */
    @Override
	public final boolean removeUrl(final Crawler_CrawlUrlTable crawlUrl) {
        // Deletes the given instance and decrements the counter by 1 without checking that a row
        // was removed.
        storage.getDao().deleteByObject(crawlUrl);
        this.storage.getCounterStore().increment(
            -1, StatisticType.CU.name(), crawlUrl.getSiteId().toString()
        );
        return true;
    }

    /**
     * 判断站点是否有地址。
     *
     * @param siteId 站点ID
     * @return 站点是否有地址
     */
    @Override
    public boolean hasUrls(final Long siteId) {
        final PersistenceDao crawlDao = storage.getDao();
        final String query = "select from "
                + Crawler_CrawlUrlTable.class.getName()
                + " where siteId==" + siteId;
        // The count query covers all URLs of the site, valid or invalid.
        final long crawlURLs = crawlDao.countByQuery(query);
        if (crawlURLs < 1) {
            return false;
        }
        return true;
    }

	/**
     * 更新地址状态。
     *
     * <p>状态如果是非法地址 -44，把地址标记为无效。</p>
     *
     * @param urlId 地址Id
     * @param status 地址状态
     * @return 处理完成的地址实例
     */
    @Override
    public Crawler_CrawlUrlTable updateStatus(
        final Long urlId, final Integer status
    ) {
        final PersistenceDao crawlDao = storage.getDao();
        final PersistenceSession session =
            SpiderSessionProvider.getInstance().getSession(
                crawlDao.getPersistenceManagerFactory()
            );
        // The lookup and the field changes use this session's manager, so the committed
        // transaction persists the changes.
        final PersistenceManager um = session.getPersistenceManager();
        try {
            session.begin();
            final Crawler_CrawlUrlTable urlTable =
                crawlDao.findByIdQuietly(
                    um, Crawler_CrawlUrlTable.class, urlId
                );
            if (urlTable == null) {
                // The early return still passes through finally, which rolls back the open
                // transaction and closes the session.
                return null;
            }
            urlTable.setStatus(status);
            // -44 is the only status that sets isInvalid; every other value clears it.
            if (urlTable.getStatus().intValue() == -44) {
                urlTable.setIsInvalid(true);
            } else {
                urlTable.setIsInvalid(false);
            }
            urlTable.setUpdateDate(new Date());
            session.commit();
            return urlTable;
        } finally {
            // The transaction is still active only if commit was not reached or failed, so
            // committed work is never rolled back.
            if (session.isActive()) {
                session.rollback();
            }
            session.close();
        }
    }
    
    /**
     * 重置地址状态。
     *
     * <p>清除校验摘要和错误次数；状态如果是非法地址 -44，把地址标记为无效。</p>
     *
     * @param urlId 地址Id
     * @param status 地址状态
     * @return 处理完成的地址实例
     */
    @Override
    public Crawler_CrawlUrlTable resetUrlStatus(
        final Long urlId, final Integer status
    ) {
        final PersistenceDao crawlDao = storage.getDao();
        final PersistenceSession session =
            SpiderSessionProvider.getInstance().getSession(
                crawlDao.getPersistenceManagerFactory()
            );
        final PersistenceManager um = session.getPersistenceManager();
        try {
            session.begin();
            final Crawler_CrawlUrlTable urlTable =
                crawlDao.findByIdQuietly(
                um, Crawler_CrawlUrlTable.class, urlId
            );
            if (urlTable == null) {
                return null;
            }
            // Unlike updateStatus, also clears the check digest and the error count before the
            // status is set.
            urlTable.setCheckDigest(null);
            urlTable.setErrorTimes(0);
            urlTable.setStatus(status);
            if (urlTable.getStatus().intValue() == -44) {
                urlTable.setIsInvalid(true);
            } else {
                urlTable.setIsInvalid(false);
            }
            urlTable.setUpdateDate(new Date());
            session.commit();
            return urlTable;
        } finally {
            if (session.isActive()) {
                session.rollback();
            }
            session.close();
        }
    }

    /**
     * 更新地址。
     * @param crawlUrl 地址实例
     * @return 更新后的地址实例
     */
    @Override
    public Crawler_CrawlUrlTable updateUrl(final Crawler_CrawlUrlTable crawlUrl) {
        final PersistenceDao crawlDao = storage.getDao();
        // The timestamp is set before updateById so the stored row and the returned instance carry
        // the same update date.
        crawlUrl.setUpdateDate(new Date());
        crawlDao.updateById(
                Crawler_CrawlUrlTable.class,
                crawlUrl.primaryKey(), crawlUrl
        );
        return crawlUrl;
    }

    /**
     * 根据条件筛选地址。
     *
     * @param siteId 站点ID
     * @param url 地址
     * @param status 地址状态
     * @param startPos 查询开始位置
     * @param limit 地址数据大小
     * @return 地址列表
     */
    @Override
    public List<Crawler_CrawlUrlTable> findUrls(
        final Long siteId, final String url, final String status, 
            final Integer startPos, final Integer limit) {
        // Two-phase paging: a first query fetches only IDs in the requested range, and a second
        // query loads the full records for those IDs.
        String rsSql = "select id from " + Crawler_CrawlUrlTable.class.getName();
        String clause = " where ";
        final List<Object> param = new ArrayList<Object>();
        if (StringUtils.isNotEmpty(url)) {
            final Long urlKey = hashUrl(url);
            // The hash filter comes first when a URL is given, and the connector becomes " & " for
            // siteId. Example with url and status "1" for site 5: where urlHash==H & siteId==5 &
            // status==1 & url==urlParam.
            rsSql += clause + " urlHash==" + urlKey;
            clause = " & ";
        }
        rsSql += clause + " siteId==" + siteId;
        if (StringUtils.isNotEmpty(status)) {
            // A non-numeric status string makes Integer.parseInt throw NumberFormatException.
            rsSql += " & status==" + Integer.parseInt(status.trim());
        }
        if (StringUtils.isNotEmpty(url)) {
            rsSql += " & url==urlParam parameters String urlParam";
            param.add(url);
        }
        rsSql += " order by createDate desc";
        final PersistenceDao crawlDao = storage.getDao();
        List<Long> keys = null;
        if (param != null && !param.isEmpty()) {
            // The range end is startPos + limit. For example, startPos 20 and limit 10 gives the
            // bounds 20 and 30.
            keys = crawlDao.findByQueryRangeWithParams(
                rsSql, startPos, 
                startPos.intValue() + limit.intValue(), param.toArray()
            );
        } else {
            keys = crawlDao.findByQueryRange(
                rsSql, startPos, startPos.intValue() + limit.intValue()
            );
        }
        
        if (keys != null && !keys.isEmpty()) {
            // The ordering is applied again because the contains(id) filter does not keep the
            // order of the ID list.
            final String query = "select from "
                    + Crawler_CrawlUrlTable.class.getName()
                    + " where :p.contains(id)"
                    + " order by createDate desc";
            final Collection<Crawler_CrawlUrlTable> crawlDatas =
                crawlDao.findByQueryWithList(query, keys);
            return (List<Crawler_CrawlUrlTable>) crawlDatas;
        }
        // Returns null, not an empty list, when no IDs match.
        return null;
    }

    /**
     * 统计地址。
     *
     * @param siteId 站点ID
     * @param url 地址
     * @param status 地址状态
     * @return 地址个数
     */
    @Override
    public int countUrls(
        final Long siteId, final String url, final String status) {
        final PersistenceDao crawlDao = storage.getDao();
        String query = "select from "
            + Crawler_CrawlUrlTable.class.getName();
        String clause = " where ";
        final List<Object> param = new ArrayList<Object>();
        if (StringUtils.isNotEmpty(url)) {
            final Long urlKey = hashUrl(url);
            query += clause + " urlHash==" + urlKey;
            clause = " & ";
        }
        query += clause + " siteId==" + siteId;
        if (StringUtils.isNotEmpty(status)) {
            query += " & status==" + Integer.parseInt(status.trim());
        }
        if (StringUtils.isNotEmpty(url)) {
            query += " & url==urlParam parameters String urlParam";
            param.add(url);
        }
        // With neither url nor status, the query filters on siteId only and an empty parameter
        // array is passed.
        return crawlDao.countByQueryWithParams(query, param.toArray());
    }
    
    /**
     * 获取网站的可用地址。
     *
     * @param siteId 站点ID
     * @param offset 查询开始位置
     * @param limit 查询结束位置
     * @return 地址列表
     */
    @Override
    public List<Crawler_CrawlUrlTable> findValidUrls(
        final Long siteId, final int offset, final int limit
    ){
        PersistenceDao crawlDao = storage.getDao();
        // Only valid rows, oldest first.
        String keyQuery = "select id from "
                + Crawler_CrawlUrlTable.class.getName()
                + " where siteId==" + siteId + " & isInvalid==false"
                + " order by createDate asc";
        // offset and limit are passed directly as the range bounds, so limit acts as an end
        // position. For example, offset 20 and limit 30 covers positions 20 to 30, unlike
        // findUrls, which adds limit to the start.
        final List<Long> keys = 
                crawlDao.findByQueryRange(keyQuery, offset, limit);

        if(keys!=null && !keys.isEmpty()) {
            final String query = "select from "
                    + Crawler_CrawlUrlTable.class.getName()
                    + " where :p.contains(id)"
                    + " order by createDate asc";
            final Collection<Crawler_CrawlUrlTable> crawlDatas =
                crawlDao.findByQueryWithList(query, keys);
            return (List<Crawler_CrawlUrlTable>) crawlDatas;
        }
        
        // Returns null when the site has no valid URLs in the range.
        return null;
    }

}
