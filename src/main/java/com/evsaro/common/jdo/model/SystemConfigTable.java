package com.evsaro.common.jdo.model;

import com.evsaro.common.datastore.PrimaryKeyed;
import com.evsaro.common.datastore.Text;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A system setting of a project: a name and its value.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class SystemConfigTable implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * Only name is indexed; project is not, so a lookup by project alone scans the table.
     */
    @Persistent
    @Index(name = "idx_SystemConfig_name")
    private String name;

    @Persistent
    private String project;

    /**
     * Stored serialized as one Text object, so queries cannot filter on the value's content.
     */
    @Persistent(serialized = "true")
    private Text value;

    /**
     * Neither date is set in this class; callers fill both, and they stay null otherwise.
     */
    @Persistent
    private Date createDate;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public Text getValue() {
        return value;
    }

    public void setValue(Text value) {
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
}
