package com.evsaro.common.cron.schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A schedule as the scheduler runs it: the task, when it runs, and its parameters (such as "siteId").
 */
public class ScheduleBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String taskName;
    private String desc;
    private String scheduleTime;
    private String status;
    private Date lastTime;
    private Integer runMode;
    private Long siteId;
    private String type;
    /**
     * 0 until it is set.
     */
    private int interval;
    /**
     * Not synchronized. Serializing the bean needs every parameter value to be serializable.
     */
    private final Map<String, Object> parameters = new HashMap<String, Object>();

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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public void setRunMode(Integer runMode) {
        this.runMode = runMode;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Null when the parameter was never added.
     */
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * A second value under the same name replaces the first.
     */
    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }
}
