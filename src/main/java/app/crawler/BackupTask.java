package app.crawler;

import java.util.Map;

/**
 * The message that starts a backup ({@link BackupExporter}): the archive's name, its backup record, the sites, the
 * table options of {@link ArchiveImporter} ("1".."6"), the flag that keeps sensitive fields ("true") and the
 * checkpoint map of {@link ArchiveImporter#newNameCounts()} as its params.
 */
public final class BackupTask extends PoolEntryBase {

    private static final long serialVersionUID = 1L;

    private String backupName;

    private Long recordId;

    private Long[] siteIds;

    /**
     * Holds the table options, as setOptions shows.
     */
    private String[] fileName;

    /**
     * Holds the filterPass flag ("true" keeps sensitive fields), as setFilterPass shows.
     */
    private String taskName;

    public String getBackupName() {
        return backupName;
    }

    public Long getRecordId() {
        return recordId;
    }

    /** The task's id: that of its backup record. */
    public int getTaskId() {
        // intValue keeps only the low 32 bits of the record id; a task without a record answers 0.
        return recordId == null ? 0 : recordId.intValue();
    }

    public Long[] getSiteIds() {
        return siteIds;
    }

    public String[] getOptions() {
        return fileName;
    }

    public String getFilterPass() {
        return taskName;
    }

    @Override
    public Object getExtra() {
        // The extra payload is the params map, that is the checkpoint counts.
        return getParams();
    }

    /** Builds a BackupTask. */
    public static class Builder {

        /**
         * Every setter writes into this one instance and build() hands it out, so a Builder used
         * after build changes the task already built.
         */
        private final BackupTask task = new BackupTask();

        public Builder setBackupName(String backupName) {
            task.backupName = backupName;
            return this;
        }

        public Builder setRecordId(Long recordId) {
            task.recordId = recordId;
            return this;
        }

        public Builder setSiteIds(Long[] siteIds) {
            task.siteIds = siteIds;
            return this;
        }

        public Builder setOptions(String[] options) {
            task.fileName = options;
            return this;
        }

        public Builder setFilterPass(String filterPass) {
            task.taskName = filterPass;
            return this;
        }

        public Builder setActionType(String actionType) {
            // The action type is stored as the entry's key, which the queue dispatches on.
            task.setKey(actionType);
            return this;
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        public Builder setParams(Map params) {
            // The params travel as the entry's headers.
            task.setHeaders(params);
            return this;
        }

        public BackupTask build() {
            return task;
        }
    }
}
