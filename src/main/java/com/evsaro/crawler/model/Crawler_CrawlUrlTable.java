package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A URL of a site to crawl, with its crawl state.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
    // A URL is looked up through urlHash and siteId because url itself, up to 3000 characters, has
    // no index. Different URLs can share a hash, so equal hashes alone do not prove the same URL.
    // The second index serves per-site queries that range or sort by createDate.
    @Index(name = "idx_CrawlUrl_urlHash", members = {"urlHash", "siteId"}),
    @Index(name = "idx_CrawlUrl_siteId", members = {"siteId", "createDate"})
})
public class Crawler_CrawlUrlTable implements PrimaryKeyed, Serializable {

    // Changing this value makes instances serialized under the old value fail to deserialize.
    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    @Persistent
    private Long siteId;

    // URLs longer than 3000 characters do not fit this column.
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String url;

    @Persistent
    private Long urlHash;

    @Persistent
    private Integer status;

    // A Boolean, so it can be null as well as true or false. Unboxing a null into a boolean throws
    // NullPointerException.
    @Persistent
    private Boolean isInvalid;

    @Persistent
    private Long originId;

    // Counters are Integer and are null on a new instance. Incrementing a null count throws
    // NullPointerException on unboxing.
    @Persistent
    private Integer fetchTimes;

    @Persistent
    private Integer errorTimes;

    @Persistent
    private String checkDigest;

    @Persistent
    private String oldMd5Digest;

    @Persistent
    private String newMd5Digest;

    @Persistent
    private Date createDate;

    @Persistent
    private Date updateDate;

    public Crawler_CrawlUrlTable() {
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getUrlHash() {
        return urlHash;
    }

    public void setUrlHash(Long urlHash) {
        this.urlHash = urlHash;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getIsInvalid() {
        return isInvalid;
    }

    public void setIsInvalid(Boolean isInvalid) {
        this.isInvalid = isInvalid;
    }

    public Long getOriginId() {
        return originId;
    }

    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    public Integer getFetchTimes() {
        return fetchTimes;
    }

    public void setFetchTimes(Integer fetchTimes) {
        this.fetchTimes = fetchTimes;
    }

    public Integer getErrorTimes() {
        return errorTimes;
    }

    public void setErrorTimes(Integer errorTimes) {
        this.errorTimes = errorTimes;
    }

    public String getCheckDigest() {
        return checkDigest;
    }

    public void setCheckDigest(String checkDigest) {
        this.checkDigest = checkDigest;
    }

    public String getOldMd5Digest() {
        return oldMd5Digest;
    }

    public void setOldMd5Digest(String oldMd5Digest) {
        this.oldMd5Digest = oldMd5Digest;
    }

    public String getNewMd5Digest() {
        return newMd5Digest;
    }

    public void setNewMd5Digest(String newMd5Digest) {
        this.newMd5Digest = newMd5Digest;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public Object primaryKey() {
        // Null until the object is persisted, since id comes from the identity column.
        return id;
    }
}
