package app.crawler;

import com.evsaro.crawler.bean.DataBean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What a call of the crawl API gives back: the content or report, the HTTP status and final URL of the page, and
 * the times spent fetching, parsing and in all (milliseconds).
 */
public class CrawlResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String content;

    private int httpStatus;

    /**
     * Its meaning comes from the caller that sets it, as does step.
     */
    private int status;

    private int step;

    private String finalUrl;

    private Map<String, String> headers;

    private String rulesText;

    /**
     * Written by setFetchCost, not by a setter of its own name.
     */
    private long fetchTime;

    private long parseTime;

    /**
     * Written by setCostTime; it includes the fetch and parse times and the work between them.
     */
    private long totalTime;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setRulesText(String rulesText) {
        this.rulesText = rulesText;
    }

    public long getFetchTime() {
        return fetchTime;
    }

    /**
     * Stores the fetch time that getFetchTime returns; parse and total times follow the same
     * setCost/getTime naming.
     */
    public void setFetchCost(long fetchTime) {
        this.fetchTime = fetchTime;
    }

    public long getParseTime() {
        return parseTime;
    }

    public void setParseCost(long parseTime) {
        this.parseTime = parseTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setCostTime(long totalTime) {
        this.totalTime = totalTime;
    }

    // a rules test: the URL, the spider, the cookie, the next URL, the records found (pageSize a page) and the log
    private String url;

    private String spider;

    private String cookie;

    /**
     * The first non-empty next-link value found on the page, or null when there is none.
     */
    private String nextUrl;

    /**
     * One inner list per record, each a list of named values; rows that kept no values are left
     * out.
     */
    private List<List<DataBean>> records;

    private String log;

    /**
     * For a rules test, pageSize and totalCount are both the record count of the one page fetched.
     */
    private int pageSize;

    private int totalCount;

    /**
     * When set, content holds the timeout exception text, and records and times were never filled.
     */
    private boolean timeout;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSpider() {
        return spider;
    }

    public void setSpiderName(String spider) {
        this.spider = spider;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }

    public List<List<DataBean>> getRecords() {
        return records;
    }

    public void setRecords(List<List<DataBean>> records) {
        this.records = records;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }
}
