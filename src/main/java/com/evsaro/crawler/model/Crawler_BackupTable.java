package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The record of a backup archive: its file, its sites (a JSON array) and its state ("1" done, "2" failed).
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class Crawler_BackupTable implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * The JSON array must fit in 3000 characters, which caps how many site ids one backup can
     * record.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String siteIds;

    @Persistent
    private String fileName;

    /**
     * Kept as a String; the values are "1" and "2", not numbers.
     */
    @Persistent
    private String status;

    /**
     * Messages longer than 3000 characters do not fit the column.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String message;

    /**
     * There is no create date; this is the only timestamp of a backup.
     */
    @Persistent
    private Date updateDate;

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

    public String getSiteIds() {
        return siteIds;
    }

    public void setSiteIds(String siteIds) {
        this.siteIds = siteIds;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
