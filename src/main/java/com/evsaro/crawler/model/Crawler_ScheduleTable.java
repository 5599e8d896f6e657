package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A schedule: a task run at the times its schedule string names ("every 2 minutes", "every Day 00:01", a date).
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class Crawler_ScheduleTable implements PrimaryKeyed, Serializable {

    /**
     * Kept fixed so that instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    /**
     * The index is not unique, so two schedules may share a task name.
     */
    @Persistent
    @Index(name = "idx_Schedule_taskName")
    private String taskName;

    /**
     * Kept as text, and this class does not check it against any format.
     */
    @Persistent
    private String scheduleTime;

    @Persistent
    @Index(name = "idx_Schedule_type")
    private String type;

    @Persistent
    private String status;

    /**
     * Null when unset, and unboxing a null into an int throws NullPointerException.
     */
    @Persistent
    private Integer runMode;

    /**
     * A number rather than a Date like lastTime, and indexed so that range queries and ordering on
     * it can use an index.
     */
    @Persistent
    @Index(name = "idx_Schedule_nextTime")
    private Long nextTime;

    @Persistent
    private Date lastTime;

    /**
     * Indexed so that queries for a site's schedules can use an index.
     */
    @Persistent
    @Index(name = "idx_Schedule_siteId")
    private Long siteId;

    @Persistent
    private String desc;

    @Persistent
    private Date createDate;

    @Persistent
    private Date updateDate;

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

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getRunMode() {
        return runMode;
    }

    public void setRunMode(Integer runMode) {
        this.runMode = runMode;
    }

    public Long getNextTime() {
        return nextTime;
    }

    public void setNextTime(Long nextTime) {
        this.nextTime = nextTime;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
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
