package app.crawler;

import java.util.List;
import java.util.Map;

/**
 * The deploy part of a task form: the database to deploy to, the deploy target (name, URL, params), the publish
 * list (one map of deployName, deployUrl, deployParams, labelByURL, siteIdByURL and rulesVerId per target) and the
 * RSS export settings (a JSON map). The rules service sets the site and rules version, and
 * {@link DeployDao#saveDeploy} stores the target.
 */
public class DbConnectionConfig {

    private String dbCharset;

    private String dbHost;

    private String dbName;

    private String dbPassword;

    /**
     * Kept as text; a null or empty port leaves the port out of the JDBC URL that DeployExecutor
     * builds.
     */
    private String dbPort;

    /**
     * The form's one type: getDeployType returns it, and saveDeploy stores it as both the deploy
     * type and the database type.
     */
    private String dbType;

    private String dbUser;

    /**
     * saveDeploy matches a stored target by this name within the site and rules version, so a new
     * name adds a new target.
     */
    private String deployName;

    private String deployUrl;

    /**
     * For a database target, the table that gets the row; otherwise a query string appended as is
     * to the posted form.
     */
    private String deployParams;

    private String uploadImage;

    private String imageLabels;

    /**
     * RSS export settings as JSON text, read through getRssConfig.
     */
    private String export2Rss;

    private String message;

    private String httpRequestName;

    /**
     * One map per target, read through getDeployList.
     */
    private List<Map<String, String>> publishList;

    private Long siteId;

    private Long rulesVerId;

    /**
     * For a type "4" target: the data field holding the URL.
     */
    private String labelByUrl;

    /**
     * For a type "4" target: the site that the URL is added to.
     */
    private Long siteIdByUrl;

    public void setDbCharset(String dbCharset) {
        this.dbCharset = dbCharset;
    }

    public String getDbHost() {
        return dbHost;
    }

    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getDbPort() {
        return dbPort;
    }

    public void setDbPort(String dbPort) {
        this.dbPort = dbPort;
    }

    /** The deploy type, the form's dbType: "RSS" for an RSS export only, "4" to add URLs to a site, else a database. */
    public String getDeployType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDeployName() {
        return deployName;
    }

    public void setDeployName(String deployName) {
        this.deployName = deployName;
    }

    public String getDeployUrl() {
        return deployUrl;
    }

    public void setDeployUrl(String deployUrl) {
        this.deployUrl = deployUrl;
    }

    public String getDeployParams() {
        return deployParams;
    }

    public void setDeployParams(String deployParams) {
        this.deployParams = deployParams;
    }

    public void setUploadImage(String uploadImage) {
        this.uploadImage = uploadImage;
    }

    public void setImageLabels(String imageLabels) {
        this.imageLabels = imageLabels;
    }

    public String getRssConfig() {
        return export2Rss;
    }

    public void setExport2Rss(String export2Rss) {
        this.export2Rss = export2Rss;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHttpRequestName(String httpRequestName) {
        this.httpRequestName = httpRequestName;
    }

    public List<Map<String, String>> getDeployList() {
        return publishList;
    }

    public void setPublishList(List<Map<String, String>> publishList) {
        this.publishList = publishList;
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

    public String getLabelByUrl() {
        return labelByUrl;
    }

    public void setLabelByUrl(String labelByUrl) {
        this.labelByUrl = labelByUrl;
    }

    public Long getSiteIdByUrl() {
        return siteIdByUrl;
    }

    public void setSiteIdByUrl(Long siteIdByUrl) {
        this.siteIdByUrl = siteIdByUrl;
    }
}
