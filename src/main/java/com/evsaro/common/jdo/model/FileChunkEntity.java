package com.evsaro.common.jdo.model;

import com.evsaro.common.datastore.Blob;
import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * One chunk of a stored file's content.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class FileChunkEntity implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * Indexed so that the chunks of one file can be found by the file's id.
     */
    @Persistent
    @Index(name = "idx_FileChunk_fileId")
    private Long fileId;

    /**
     * The chunk's position within the file's content, so the chunks can be put back in order.
     */
    @Persistent
    private Integer index;

    /**
     * The whole Blob object is stored serialized, not as a native binary field.
     */
    @Persistent(serialized = "true")
    private Blob blob;

    /**
     * JDO needs a no-argument constructor.
     */
    public FileChunkEntity() {
    }

    public FileChunkEntity(Long fileId, Blob blob, int index) {
        this.fileId = fileId;
        this.blob = blob;
        this.index = index;
    }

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

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Blob getBlob() {
        return blob;
    }

    public void setBlob(Blob blob) {
        this.blob = blob;
    }
}
