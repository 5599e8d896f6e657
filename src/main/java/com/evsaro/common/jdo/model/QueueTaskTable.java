package com.evsaro.common.jdo.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.FetchGroup;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A task waiting in a stored queue; the task itself is kept serialized.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@FetchGroup(name = "serializedField", members = {@Persistent(name = "queueTask")})
public class QueueTaskTable implements PrimaryKeyed, Serializable {

    // Changing this breaks reading back instances that were serialized under the old value.
    private static final long serialVersionUID = 1L;

    // Assigned by the datastore on insert, so it and primaryKey() are null for a row not yet
    // stored.
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    // Indexed so lookups by queue key do not scan the table; queueName has no index.
    @Persistent
    @Index(name = "idx_QueueTask_queueKey")
    private String queueKey;

    @Persistent
    private String queueName;

    /** Not in the level-2 cache, which would take this interface-typed field for a reference to an entity. */
    @Persistent(serialized = "true")
    @Cacheable("false")
    private Serializable queueTask;

    @Persistent
    private Date createDate;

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

    public String getQueueKey() {
        return queueKey;
    }

    public void setQueueKey(String queueKey) {
        this.queueKey = queueKey;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    /** The queued task, returned as the caller's task type. */
    @SuppressWarnings("unchecked")
    public <T> T getQueueTask() {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result, not here.
        return (T) queueTask;
    }

    public void setQueueTask(Serializable queueTask) {
        this.queueTask = queueTask;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
