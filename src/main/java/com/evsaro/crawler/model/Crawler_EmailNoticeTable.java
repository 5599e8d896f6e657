package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * An e-mail notice: the recipients told about a site's crawl.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class Crawler_EmailNoticeTable implements PrimaryKeyed, Serializable {

    /**
     * Kept fixed so that instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    @Persistent
    private String name;

    @Persistent
    @Index(name = "idx_EmailNotice_siteId")
    private Long siteId;

    /**
     * A single column of at most 1000 characters, so all recipients share one string in whatever
     * form callers write it.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 1000)
    private String toEmail;

    @Persistent
    private Date updateDate;

    /**
     * Returns the generated id, so it is null before the object is persisted.
     */
    @Override
    public Object primaryKey() {
        return id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getToEmail() {
        return toEmail;
    }

    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
