package com.evsaro.crawler.model;

import com.evsaro.common.datastore.PrimaryKeyed;

import java.io.Serializable;
import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The log of one crawl task run: its queue, parent task, counters and finish time.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Indices({
    // Serves per-site queries by date; the index on createDate alone covers queries across all
    // sites.
    @Index(name = "idx_CrawlDataLog_siteId", members = {"siteId", "createDate"}),
    @Index(name = "idx_CrawlDataLog_dependId", members = {"dependId"}),
    @Index(name = "idx_CrawlDataLog_createDate", members = {"createDate"})
})
public class Crawler_CrawlDataLogTable implements PrimaryKeyed, Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;

    @Persistent
    private Long siteId;

    @Persistent
    private String taskName;

    @Persistent
    private String queueName;

    // The parent task's log id, indexed so the runs that depend on one task can be found.
    @Persistent
    private Long dependId;

    // An Integer here, while the other tables keep status as a String.
    @Persistent
    private Integer status;

    // A Boolean, so null is a third state; nothing here keeps it in step with finishDate.
    @Persistent
    private Boolean isFinished;

    // The counters are Integer wrappers and start as null, so unboxing them in arithmetic before
    // they are set throws NullPointerException.
    @Persistent
    private Integer urlQueueIn;

    @Persistent
    private Integer urlQueueOut;

    @Persistent
    private Integer dataCount;

    @Persistent
    private Integer deploySuccess;

    @Persistent
    private Integer urlException;

    @Persistent
    private Integer rulesError;

    // A String here, unlike the Integer rate of a crawl bot.
    @Persistent
    private String rate;

    @Persistent
    private Date createDate;

    @Persistent
    private Date updateDate;

    // Set only through its setter, independently of isFinished.
    @Persistent
    private Date finishDate;

    public Crawler_CrawlDataLogTable() {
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

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Long getDependId() {
        return dependId;
    }

    public void setDependId(Long dependId) {
        this.dependId = dependId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getIsFinished() {
        return isFinished;
    }

    public void setIsFinished(Boolean isFinished) {
        this.isFinished = isFinished;
    }

    public Integer getUrlQueueIn() {
        return urlQueueIn;
    }

    public void setUrlQueueIn(Integer urlQueueIn) {
        this.urlQueueIn = urlQueueIn;
    }

    public Integer getUrlQueueOut() {
        return urlQueueOut;
    }

    public void setUrlQueueOut(Integer urlQueueOut) {
        this.urlQueueOut = urlQueueOut;
    }

    public Integer getDataCount() {
        return dataCount;
    }

    public void setDataCount(Integer dataCount) {
        this.dataCount = dataCount;
    }

    public Integer getDeploySuccess() {
        return deploySuccess;
    }

    public void setDeploySuccess(Integer deploySuccess) {
        this.deploySuccess = deploySuccess;
    }

    public Integer getUrlException() {
        return urlException;
    }

    public void setUrlException(Integer urlException) {
        this.urlException = urlException;
    }

    public Integer getRulesError() {
        return rulesError;
    }

    public void setRulesError(Integer rulesError) {
        this.rulesError = rulesError;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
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

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    @Override
    public Object primaryKey() {
        return id;
    }
}
