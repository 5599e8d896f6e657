package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A pending deploy of one crawled data row to the targets of a site, rules version and deploy time.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class Crawler_CrawlDataDeployTable implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * Kept as plain ids, not JDO relations, so the datastore neither loads nor cascades the
     * referenced rows.
     */
    @Persistent
    private Long siteId;

    /**
     * Held as a String, not a Date, so it compares and sorts as text.
     */
    @Persistent
    private String when;

    @Persistent
    private Long rulesVerId;

    @Persistent
    private Long crawlDataId;

    @Persistent
    private Long crawlDataLogId;

    public Crawler_CrawlDataDeployTable() {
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

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public void setRulesVerId(Long rulesVerId) {
        this.rulesVerId = rulesVerId;
    }

    public Long getCrawlDataId() {
        return crawlDataId;
    }

    public void setCrawlDataId(Long crawlDataId) {
        this.crawlDataId = crawlDataId;
    }

    public Long getCrawlDataLogId() {
        return crawlDataLogId;
    }

    public void setCrawlDataLogId(Long crawlDataLogId) {
        this.crawlDataLogId = crawlDataLogId;
    }

    @Override
    public Object primaryKey() {
        return id;
    }
}
