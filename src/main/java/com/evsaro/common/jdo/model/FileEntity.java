package com.evsaro.common.jdo.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A stored file; its content is kept in chunks.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class FileEntity implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the datastore when the entity is stored. The file's chunks refer to it as their
     * fileId.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * The index is not declared unique, so two files may have the same name.
     */
    @Persistent
    @Index(name = "idx_FileEntity_name")
    private String name;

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
}
