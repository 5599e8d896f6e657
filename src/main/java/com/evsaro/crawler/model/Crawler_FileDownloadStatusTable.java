package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The download of a file saved by a file-save plugin, kept so that a failed download can be retried.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class Crawler_FileDownloadStatusTable implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the datastore assigns an identity value on persist.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * siteId is not indexed here, so lookups by site cannot use an index.
     */
    @Persistent
    private Long siteId;

    /**
     * The column holds at most 3000 characters.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String originalFile;

    /**
     * No length is declared, so the implementation's default string column length applies.
     */
    @Persistent
    private String fileSaveSubDir;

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

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(String originalFile) {
        this.originalFile = originalFile;
    }

    public String getFileSaveSubDir() {
        return fileSaveSubDir;
    }

    public void setFileSaveSubDir(String fileSaveSubDir) {
        this.fileSaveSubDir = fileSaveSubDir;
    }
}
