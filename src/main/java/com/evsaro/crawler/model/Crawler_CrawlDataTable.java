package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;
import com.evsaro.common.datastore.Text;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.FetchGroup;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * One row of crawled data (JSON of its fields) from a crawled URL, with its deploy state.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
    // The siteId index leads with siteId and adds createDate, so it serves queries on one site
    // that also range or sort by date. createDate has its own index because a composite index does
    // not help queries that skip its first column.
    @Index(name = "idx_CrawlData_siteId", members = {"siteId", "createDate"}),
    @Index(name = "idx_CrawlData_md5DigestHash", members = {"md5DigestHash"}),
    @Index(name = "idx_CrawlData_status", members = {"status"}),
    @Index(name = "idx_CrawlData_createDate", members = {"createDate"})
})
@FetchGroup(name = "serializedField", members = {
    @Persistent(name = "data")
})
public class Crawler_CrawlDataTable implements PrimaryKeyed, Serializable {

    // Changing this value makes instances serialized under the old value fail to deserialize.
    private static final long serialVersionUID = 1L;

    // Assigned by the datastore's identity column on insert, so it is null until the object is
    // persisted.
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    @Persistent
    private Long siteId;

    @Persistent
    private Long crawlUrlId;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String crawlUrl;

    @Persistent
    private String md5Digest;

    // Only this Long form of the digest is indexed, not md5Digest itself. Different md5Digest
    // values can share a hash, so equal hashes alone do not prove equal content.
    @Persistent
    private Long md5DigestHash;

    // Stored as one serialized value, so its content cannot be filtered in a query. It is the only
    // member of the serializedField fetch group, which lets it be loaded by naming that group.
    @Persistent(serialized = "true")
    private Text data;

    @Persistent
    private Integer status;

    @Persistent
    private String checkLog;

    @Persistent
    private Integer fetchTimes;

    @Persistent
    private Integer orderIndex;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String deployLog;

    @Persistent
    private Date createDate;

    public Crawler_CrawlDataTable() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Long getCrawlUrlId() {
        return crawlUrlId;
    }

    public void setCrawlUrlId(Long crawlUrlId) {
        this.crawlUrlId = crawlUrlId;
    }

    public String getCrawlUrl() {
        return crawlUrl;
    }

    public void setCrawlUrl(String crawlUrl) {
        this.crawlUrl = crawlUrl;
    }

    public String getMd5Digest() {
        return md5Digest;
    }

    public void setMd5Digest(String md5Digest) {
        this.md5Digest = md5Digest;
    }

    public Long getMd5DigestHash() {
        return md5DigestHash;
    }

    public void setMd5DigestHash(Long md5DigestHash) {
        this.md5DigestHash = md5DigestHash;
    }

    public Text getData() {
        return data;
    }

    public void setData(Text data) {
        this.data = data;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getCheckLog() {
        return checkLog;
    }

    public void setCheckLog(String checkLog) {
        this.checkLog = checkLog;
    }

    public Integer getFetchTimes() {
        return fetchTimes;
    }

    public void setFetchTimes(Integer fetchTimes) {
        this.fetchTimes = fetchTimes;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getDeployLog() {
        return deployLog;
    }

    public void setDeployLog(String deployLog) {
        this.deployLog = deployLog;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public Object primaryKey() {
        // Returns null before the object is persisted, since id comes from the datastore.
        return id;
    }
}
