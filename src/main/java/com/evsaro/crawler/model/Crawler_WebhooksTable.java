package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A webhook: the URL that delivery statistics are reported to.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class Crawler_WebhooksTable implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    /** Set by the caller: a webhook is stored under the id it is known by. */
    @PrimaryKey
    @Persistent
    private Long id;

    /**
     * Declared as VARCHAR with length 3000, so a longer URL does not fit the column.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String url;

    @Persistent
    private Date createDate;

    @Override
    public Object primaryKey() {
        // The datastore key is the id itself, so it stays null until setId is called.
        return id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
