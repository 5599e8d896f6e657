/*
 * Builds JSON reports on crawl tasks from two sources. One is the live counters in CounterStore,
 * keyed by a LogTarget name plus the task id as a string. The other is persisted rows from the
 * crawl data log DAO. The queue report reads only counters and cached finish dates. The task page
 * uses live counters for unfinished tasks and stored totals for finished ones, and the recent
 * report uses stored values only. Each report maps its rows into CrawlLogRow objects and
 * serializes them with JsonUtil, using a Gson builder that registers a Date adapter.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CrawlLogService implements CrawlLogApi {
    private AppContext services;

    public CrawlLogService(AppContext services) {
        this.services = services;
    }

    @Override
    public Integer getLogCount(Long logId) {
        String key = LogTarget.CDL.name();
        String flag = null;
        // A null logId passes a null flag to the store, so the store decides what a null flag
        // counts.
        if (logId != null) flag = String.valueOf(logId);
        return this.services.getCounterStore().getCount(key, flag);
    }

    @Override
    public boolean deleteLog(Long logId) {
        String flag = null;
        if (logId != null) flag = String.valueOf(logId);
        // The log's CDL statistic is recorded as 0 under the log id's flag. The method returns
        // true whatever the recorder does.
        this.services.getStatisticRecounter().recordStatistic(logId, Crawler_CrawlDataLogTable.class.getName(), LogTarget.CDL.name(), flag, 0);
        return true;
    }

    @Override
    public String buildQueueReport(Long siteId, Long[] logIds) {
        Date current = new Date();
        CounterStore store = this.services.getCounterStore();
        TaskQueueConfig queueConfig = this.services.getTaskConfig();
        MemoryCache<String, Date> timeStore = this.services.getCacheManager().getFinishDates();

        List<CrawlLogRow> rows = new ArrayList<CrawlLogRow>();
        // logIds must not be null, or the for-each loop throws NullPointerException. A null
        // element becomes the flag "null".
        for (Long logId : logIds) {
            String flag = String.valueOf(logId);
            CrawlLogRow row = new CrawlLogRow();
            row.setId(logId);
            Integer urlQueueIn = store.getCount(LogTarget.IN.name(), flag);
            Integer urlQueueOut = store.getCount(LogTarget.OUT.name(), flag);
            Integer urlQueueRunning = store.getCount(LogTarget.RUN.name(), flag);
            Integer dataCount = store.getCount(LogTarget.FD.name(), flag);
            Integer deploySuccess = store.getCount(LogTarget.PS.name(), flag);
            Integer urlException = store.getCount(LogTarget.FE.name(), flag);
            Integer rulesError = store.getCount(LogTarget.ERRS.name(), flag);
            row.setUrlQueueIn(urlQueueIn);
            row.setUrlQueueOut(urlQueueOut);
            row.setUrlQueueRunning(urlQueueRunning);
            row.setDataCount(dataCount);
            row.setDeploySuccess(deploySuccess);
            row.setUrlException(urlException);
            row.setRulesError(rulesError);
            // The finish date comes from the in-memory cache keyed by the id string; it is null
            // while the task has not finished.
            Date finishDate = timeStore.get(flag);
            // The status is looked up by log id alone, with no queue name.
            row.setStatus(queueConfig.getStatus(null, logId));
            row.setFinishDate(finishDate);
            // unfinished tasks report the current time as their end
            row.setEndDate(finishDate == null ? current : finishDate);
            rows.add(row);
        }
        GsonBuilder gson = new GsonBuilder();
        // Dates in the JSON follow the system's configured date pattern.
        gson.registerTypeAdapter(Date.class, new DateTypeAdapter(this.services.getSystemConfig().getDatePattern()));
        gson.create();
        return JsonUtil.toJson(rows, gson);
    }

    @Override
    public String buildTaskPage(Long siteId, int pageNo, Integer pageSize) {
        List<Crawler_CrawlDataLogTable> tables = this.services.getCrawlDataLogDao().listLogs(siteId, pageNo, pageSize);
        // An empty or missing page yields null rather than an empty JSON array.
        if (tables == null || tables.isEmpty()) return null;
        TaskQueueConfig queueConfig = this.services.getTaskConfig();
        Date current = new Date();
        CounterStore store = this.services.getCounterStore();
        List<CrawlLogRow> rows = new ArrayList<CrawlLogRow>();
        for (Crawler_CrawlDataLogTable table : tables) {
            CrawlLogRow row = new CrawlLogRow();
            row.setId(table.getId());
            row.setCreateDate(table.getCreateDate());
            row.setTaskName(table.getTaskName());
            row.setUpdateDate(table.getUpdateDate());
            row.setSiteId(table.getSiteId());
            row.setFinishDate(table.getFinishDate());
            row.setStatus(queueConfig.getStatus(table.getQueueName(), table.getId()));
            row.setQueueName(table.getQueueName());
            row.setRate(table.getRate());
            // A null finish date marks a task still in progress. Such rows show live counters with
            // the current time as the end date.
            if (table.getFinishDate() == null) {
                // still running: take live counters
                String flag = String.valueOf(table.getId());
                Integer urlQueueIn = store.getCount(LogTarget.IN.name(), flag);
                Integer urlQueueOut = store.getCount(LogTarget.OUT.name(), flag);
                Integer urlQueueRunning = store.getCount(LogTarget.RUN.name(), flag);
                Integer dataCount = store.getCount(LogTarget.FD.name(), flag);
                Integer deploySuccess = store.getCount(LogTarget.PS.name(), flag);
                Integer urlException = store.getCount(LogTarget.FE.name(), flag);
                Integer rulesError = store.getCount(LogTarget.ERRS.name(), flag);
                row.setUrlQueueIn(urlQueueIn);
                row.setUrlQueueOut(urlQueueOut);
                row.setUrlQueueRunning(urlQueueRunning);
                row.setDataCount(dataCount);
                row.setEndDate(current);
                row.setDeploySuccess(deploySuccess);
                row.setUrlException(urlException);
                row.setRulesError(rulesError);
            } else {
                // Finished tasks report the totals stored on the log row, with nothing running.
                row.setUrlQueueIn(table.getUrlQueueIn());
                row.setUrlQueueOut(table.getUrlQueueOut());
                row.setUrlQueueRunning(0);
                row.setDataCount(table.getDataCount());
                // For a finished task, the end date equals its finish date.
                row.setEndDate(table.getFinishDate());
                row.setDeploySuccess(table.getDeploySuccess());
                row.setUrlException(table.getUrlException());
                row.setRulesError(table.getRulesError());
            }
            rows.add(row);
        }
        GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter(Date.class, new DateTypeAdapter(this.services.getSystemConfig().getDatePattern()));
        gson.create();
        return JsonUtil.toJson(rows, gson);
    }

    @Override
    public String buildRecentReport(Long siteId) {
        int pageNo = 0;
        // The recent report always covers the first page of 20 rows, filtered by status in the
        // DAO.
        Integer pageSize = 20;
        List<Crawler_CrawlDataLogTable> tables = this.services.getCrawlDataLogDao().listLogsByStatus(siteId, pageNo, pageSize);
        if (tables == null || tables.isEmpty()) return null;
        List<CrawlLogRow> rows = new ArrayList<CrawlLogRow>();
        for (Crawler_CrawlDataLogTable table : tables) {
            CrawlLogRow row = new CrawlLogRow();
            row.setId(table.getId());
            row.setCreateDate(table.getCreateDate());
            row.setTaskName(table.getTaskName());
            row.setUpdateDate(table.getUpdateDate());
            row.setSiteId(table.getSiteId());
            row.setFinishDate(table.getFinishDate());
            // Only stored totals are used here. Running is forced to 0, and no status is set on
            // the rows.
            row.setUrlQueueIn(table.getUrlQueueIn());
            row.setUrlQueueOut(table.getUrlQueueOut());
            row.setUrlQueueRunning(0);
            row.setDataCount(table.getDataCount());
            row.setEndDate(table.getFinishDate());
            row.setDeploySuccess(table.getDeploySuccess());
            row.setUrlException(table.getUrlException());
            row.setRulesError(table.getRulesError());
            rows.add(row);
        }
        GsonBuilder gson = new GsonBuilder();
        // The short month-day-time pattern is given to the adapter alongside the configured
        // pattern.
        gson.registerTypeAdapter(Date.class, new DateTypeAdapter("MM-dd HH:mm", this.services.getSystemConfig().getDatePattern()));
        gson.create();
        return JsonUtil.toJson(rows, gson);
    }
}
