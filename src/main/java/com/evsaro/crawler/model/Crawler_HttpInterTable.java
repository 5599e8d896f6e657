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
 * An HTTP interface that a rule's extracted values are passed through (a rule's filter interface).
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class Crawler_HttpInterTable implements PrimaryKeyed, Serializable {

    /**
     * Kept fixed so that instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * The index is not unique, so two interfaces may share a name.
     */
    @Persistent
    @Index(name = "idx_HttpInter_name")
    private String name;

    /**
     * The column holds at most 3000 characters.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String url;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
