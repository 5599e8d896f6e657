package app.crawler;

import com.evsaro.crawler.model.Crawler_BackupTable;

import java.util.Date;

/**
 * The backup records ({@code Crawler_BackupTable}): the state of each backup archive.
 */
public class BackupRecordDao {

    private final AppContext context;

    public BackupRecordDao(AppContext context) {
        this.context = context;
    }

    /**
     * Marks the record of a backup ("1" done, "2" failed, with the failure's message); a record that is not there
     * yet is created. Answers the record's id.
     */
    public Long updateStatus(Long recordId, Long[] siteIds, String fileName, String status, String message) {
        // A null id, or an id with no record behind it, starts a new record.
        Crawler_BackupTable record = recordId == null ? null
                : context.getDao().<Crawler_BackupTable>findById(Crawler_BackupTable.class, recordId);
        if (record == null) {
            record = new Crawler_BackupTable();
        }
        // Site ids are stored as JSON; a null array clears the stored list.
        record.setSiteIds(siteIds == null ? null : JsonUtil.toJson(siteIds));
        record.setFileName(fileName);
        record.setStatus(status);
        record.setMessage(message);
        record.setUpdateDate(new Date());
        // A record without an id is new and goes through saveOrUpdate; one that has an id goes
        // through update.
        if (record.getId() == null) {
            context.getDao().saveOrUpdate(record);
        } else {
            context.getDao().update(record);
        }
        return record.getId();
    }
}
