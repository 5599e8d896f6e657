package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A deploy target of a site's crawled data.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
    // Indexes siteId so that queries for a site's deploy targets can use an index.
    @Index(name = "idx_Deploy_siteId", members = {"siteId"})
})
public class Crawler_DeployTable implements PrimaryKeyed, Serializable {

    // Kept fixed so that instances serialized earlier still deserialize.
    private static final long serialVersionUID = 1L;

    // Null until the datastore assigns an identity value on persist.
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    // Only siteId is indexed, so queries on siteIdByURL cannot use an index.
    @Persistent
    private Long siteId;

    @Persistent
    private String name;

    // The column holds at most 3000 characters, as does the deployParams column.
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String deployUrl;

    @Persistent
    private Long siteIdByURL;

    // rulesVerId, deployPluginId, fileSavePluginId, httpRequestId and emailNoticeId are plain Long
    // ids. JDO enforces no link to the rows they name, and deleting one of those rows leaves the
    // id dangling.
    @Persistent
    private Long rulesVerId;

    @Persistent
    private Long deployPluginId;

    @Persistent
    private Long fileSavePluginId;

    @Persistent
    private Long httpRequestId;

    @Persistent
    private Long emailNoticeId;

    // deployType and dbType are free strings, and nothing in this class limits them to a fixed set
    // of values.
    @Persistent
    private String deployType;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String deployParams;

    @Persistent
    private String labelByURL;

    @Persistent
    private String dbType;

    @Persistent
    private String dbHost;

    // The port is a String, so callers parse it before use, and an empty or non-numeric value can
    // be stored.
    @Persistent
    private String dbPort;

    @Persistent
    private String dbName;

    @Persistent
    private String dbUser;

    @Persistent
    private String dbPassword;

    public Crawler_DeployTable() {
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

    public String getDeployUrl() {
        return deployUrl;
    }

    public void setDeployUrl(String deployUrl) {
        this.deployUrl = deployUrl;
    }

    public Long getSiteIdByURL() {
        return siteIdByURL;
    }

    public void setSiteIdByURL(Long siteIdByURL) {
        this.siteIdByURL = siteIdByURL;
    }

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public void setRulesVerId(Long rulesVerId) {
        this.rulesVerId = rulesVerId;
    }

    public Long getDeployPluginId() {
        return deployPluginId;
    }

    public void setDeployPluginId(Long deployPluginId) {
        this.deployPluginId = deployPluginId;
    }

    public Long getFileSavePluginId() {
        return fileSavePluginId;
    }

    public void setFileSavePluginId(Long fileSavePluginId) {
        this.fileSavePluginId = fileSavePluginId;
    }

    public Long getHttpRequestId() {
        return httpRequestId;
    }

    public void setHttpRequestId(Long httpRequestId) {
        this.httpRequestId = httpRequestId;
    }

    public Long getEmailNoticeId() {
        return emailNoticeId;
    }

    public void setEmailNoticeId(Long emailNoticeId) {
        this.emailNoticeId = emailNoticeId;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public String getDeployParams() {
        return deployParams;
    }

    public void setDeployParams(String deployParams) {
        this.deployParams = deployParams;
    }

    public String getLabelByURL() {
        return labelByURL;
    }

    public void setLabelByURL(String labelByURL) {
        this.labelByURL = labelByURL;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDbHost() {
        return dbHost;
    }

    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }

    public String getDbPort() {
        return dbPort;
    }

    public void setDbPort(String dbPort) {
        this.dbPort = dbPort;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    // Returns the generated id, so it is null before the object is persisted.
    @Override
    public Object primaryKey() {
        return id;
    }
}
