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
 * A version of a site's extraction rules, with the page it starts from.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
    // Indexes siteId so that queries filtering on it can use an index instead of scanning every
    // rule version.
    @Index(name = "idx_DataRulesVer_siteId", members = {"siteId"})
})
public class Crawler_DataRulesVerTable implements PrimaryKeyed, Serializable {

    // Kept fixed so that instances serialized earlier still deserialize; change it only when the
    // serialized form changes incompatibly.
    private static final long serialVersionUID = 1L;

    // Null until the datastore assigns an identity value on persist.
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    // A plain id, not a relationship: JDO neither checks that the site exists nor loads it.
    @Persistent
    private Long siteId;

    @Persistent
    private String name;

    // Wrapper types leave type and sortIndex null when unset, and unboxing a null into an int
    // throws NullPointerException.
    @Persistent
    private Integer type;

    @Persistent
    private Integer sortIndex;

    // The column holds at most 3000 characters, which also bounds params.
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String url;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String params;

    // httpRequestId and urlfetchPluginId are plain ids too, so deleting the row they name leaves
    // them pointing at nothing.
    @Persistent
    private Long httpRequestId;

    @Persistent
    private Long urlfetchPluginId;

    @Persistent
    private Date createDate;

    @Persistent
    private Date updateDate;

    public Crawler_DataRulesVerTable() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Long getHttpRequestId() {
        return httpRequestId;
    }

    public void setHttpRequestId(Long httpRequestId) {
        this.httpRequestId = httpRequestId;
    }

    public Long getUrlfetchPluginId() {
        return urlfetchPluginId;
    }

    public void setUrlfetchPluginId(Long urlfetchPluginId) {
        this.urlfetchPluginId = urlfetchPluginId;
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

    // Returns the generated id, so it is null for an object that has not been persisted yet.
    @Override
    public Object primaryKey() {
        return id;
    }
}
