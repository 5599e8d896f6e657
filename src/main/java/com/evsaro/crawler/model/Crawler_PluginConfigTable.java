package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;
import com.evsaro.common.datastore.Text;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.FetchGroup;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The settings of a plugin for a site (or for all sites when siteId is null): its jar, main class and properties.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@FetchGroup(name = "serializedField", members = {@Persistent(name = "properties"), @Persistent(name = "pluginLibs")})
public class Crawler_PluginConfigTable implements PrimaryKeyed, Serializable {

    // Kept fixed so that instances serialized earlier still deserialize.
    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    // The index is not unique, so two configs may share a name.
    @Persistent
    @Index(name = "idx_PluginConfig_name")
    private String name;

    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String pluginUrl;

    // properties and pluginLibs are stored serialized, so queries cannot filter on their contents.
    // Both are listed in the "serializedField" fetch group.
    @Persistent(serialized = "true")
    private String properties;

    // Indexed so that queries by plugin type can use an index.
    @Persistent
    @Index(name = "idx_PluginConfig_type")
    private String type;

    @Persistent
    private String mainclass;

    // Also serialized, but text is not in the "serializedField" fetch group, so loading that group
    // does not include it.
    @Persistent(serialized = "true")
    private Text text;

    @Persistent
    private Date createDate;

    @Persistent
    private Date updateDate;

    // Indexed so that queries by site, including those for a null siteId, can use an index.
    @Persistent
    @Index(name = "idx_PluginConfig_siteId")
    private Long siteId;

    // A plain id: JDO does not check that the plugin row exists.
    @Persistent
    private Long pluginId;

    @Persistent
    private String filename;

    @Persistent(serialized = "true")
    private String pluginLibs;

    @Persistent
    private Integer sortIndex;

    @Persistent
    private String label;

    public Crawler_PluginConfigTable() {
    }

    // Sets only the descriptive fields. siteId, pluginId, filename, pluginLibs, sortIndex and
    // label stay null, and id stays null until the object is persisted.
    public Crawler_PluginConfigTable(String name, String pluginUrl, String properties, String type, String mainclass,
            Text text, Date createDate, Date updateDate) {
        this.name = name;
        this.pluginUrl = pluginUrl;
        this.properties = properties;
        this.type = type;
        this.mainclass = mainclass;
        this.text = text;
        this.createDate = createDate;
        this.updateDate = updateDate;
    }

    // Returns the generated id, so it is null before the object is persisted.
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

    public String getPluginUrl() {
        return pluginUrl;
    }

    public void setPluginUrl(String pluginUrl) {
        this.pluginUrl = pluginUrl;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMainclass() {
        return mainclass;
    }

    public void setMainclass(String mainclass) {
        this.mainclass = mainclass;
    }

    public Text getText() {
        return text;
    }

    public void setText(Text text) {
        this.text = text;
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

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Long getPluginId() {
        return pluginId;
    }

    public void setPluginId(Long pluginId) {
        this.pluginId = pluginId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPluginLibs() {
        return pluginLibs;
    }

    public void setPluginLibs(String pluginLibs) {
        this.pluginLibs = pluginLibs;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
