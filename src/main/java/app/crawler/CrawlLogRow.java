package app.crawler;

import java.util.Date;

/**
 * One crawl log in a report: the log and its counters.
 */
public class CrawlLogRow {

    private Long id;
    private Date createDate;
    private String taskName;
    private Date updateDate;
    private Long siteId;
    private Date finishDate;
    private Date endDate;
    /**
     * A plain int, so it reads 0 until set.
     */
    private int status;
    private String queueName;
    /**
     * Held as text, not as a number.
     */
    private String rate;
    /**
     * The counters are Integer, so an unset counter stays null rather than 0.
     */
    private Integer urlQueueIn;
    private Integer urlQueueOut;
    private Integer urlQueueRunning;
    private Integer dataCount;
    private Integer deploySuccess;
    private Integer urlException;
    private Integer rulesError;

    /**
     * Rows are filled field by field through these setters; none of them checks its value.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setUrlQueueIn(Integer urlQueueIn) {
        this.urlQueueIn = urlQueueIn;
    }

    public void setUrlQueueOut(Integer urlQueueOut) {
        this.urlQueueOut = urlQueueOut;
    }

    public void setUrlQueueRunning(Integer urlQueueRunning) {
        this.urlQueueRunning = urlQueueRunning;
    }

    public void setDataCount(Integer dataCount) {
        this.dataCount = dataCount;
    }

    public void setDeploySuccess(Integer deploySuccess) {
        this.deploySuccess = deploySuccess;
    }

    public void setUrlException(Integer urlException) {
        this.urlException = urlException;
    }

    public void setRulesError(Integer rulesError) {
        this.rulesError = rulesError;
    }
}
