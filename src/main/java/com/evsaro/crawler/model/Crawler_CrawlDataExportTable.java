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
 * A named value of a site's data export settings, by type.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
    // Serves lookups by siteId alone or by siteId and type, not by type alone. The index is not
    // unique, so nothing stops repeated names.
    @Index(name = "idx_CrawlDataExport_siteId", members = {"siteId", "type"})
})
public class Crawler_CrawlDataExportTable implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    @Persistent
    private Long siteId;

    // Not in the index; filtering by rules version alone scans the table.
    @Persistent
    private Long rulesVerId;

    @Persistent
    private String type;

    @Persistent
    private String name;

    // Values longer than 3000 characters do not fit the column.
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String value;

    @Persistent
    private Date createDate;

    @Persistent
    private Date updateDate;

    public Crawler_CrawlDataExportTable() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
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
        return id;
    }
}
