package com.evsaro.crawler.model;

import app.crawler.CrawlConfig;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A cached crawl form of a site (and rules version), found by its MD5 digest.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
    // Here the digest string itself is indexed, for looking up a cached form by digest. siteId is
    // indexed for lookups per site.
    @Index(name = "idx_CrawlInfoCache_md5Digest", members = {"md5Digest"}),
    @Index(name = "idx_CrawlInfoCache_siteId", members = {"siteId"})
})
public class Crawler_CrawlInfoCacheTable implements PrimaryKeyed, Serializable {

    // Changing this value makes instances serialized under the old value fail to deserialize.
    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    @Persistent
    private Long siteId;

    @Persistent
    private Long rulesVerId;

    @Persistent
    private String md5Digest;

    // The whole CrawlConfig is stored serialized. Being in the default fetch group, it is loaded
    // with every fetch of the row. Stored rows stay readable only while CrawlConfig remains
    // serialization-compatible.
    @Persistent(serialized = "true", defaultFetchGroup = "true")
    private CrawlConfig crawlDataForm;

    @Persistent
    private Date createDate;

    public Crawler_CrawlInfoCacheTable() {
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

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public void setRulesVerId(Long rulesVerId) {
        this.rulesVerId = rulesVerId;
    }

    public String getMd5Digest() {
        return md5Digest;
    }

    public void setMd5Digest(String md5Digest) {
        this.md5Digest = md5Digest;
    }

    public CrawlConfig getCrawlDataForm() {
        return crawlDataForm;
    }

    public void setCrawlDataForm(CrawlConfig crawlDataForm) {
        this.crawlDataForm = crawlDataForm;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public Object primaryKey() {
        // Null until the object is persisted, since id comes from the identity column.
        return id;
    }
}
