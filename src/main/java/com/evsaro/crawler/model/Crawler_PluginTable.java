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
 * An installed plugin: its type, main class, jar file and libraries.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class Crawler_PluginTable implements PrimaryKeyed, Serializable {

    /**
     * Kept fixed so that instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * Unlike the type of a plugin config, this type is not indexed.
     */
    @Persistent
    private String type;

    @Persistent
    private String mainclass;

    @Persistent
    private String filename;

    /**
     * libs is a VARCHAR column of at most 3000 characters, while the pluginLibs of a plugin config
     * is stored serialized. Copying a value between them crosses the two storage forms.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String libs;

    /**
     * sortIndex and label are null when unset, so unboxing sortIndex into an int throws
     * NullPointerException.
     */
    @Persistent
    private Integer sortIndex;

    @Persistent
    private String label;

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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLibs() {
        return libs;
    }

    public void setLibs(String libs) {
        this.libs = libs;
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
