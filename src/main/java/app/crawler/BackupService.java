package app.crawler;

/**
 * The back office's start of backup and restore (JSON-RPC {@code backupService}): it sends the BACKUP message that
 * {@link BackupExporter} runs and the IMPORT message that {@link RestoreTaskImporter} runs.
 */
public class BackupService {

    private final AppContext context;

    public BackupService(AppContext context) {
        this.context = context;
    }

    /**
     * Records a backup of the sites and queues it. The options are the tables of {@link ArchiveImporter} ("1".."6");
     * filterPass "true" keeps the sensitive fields. Answers the archive's path in the file store.
     */
    public String backup(Long[] siteIds, String name, String[] options, String filterPass) {
        // The path is built first so that the record and the message name the same archive.
        String path = new BackupExporter(context).buildBackupPath(name);
        // Status "0" is neither done nor failed: the backup is only queued.
        Long recordId = context.getBackupRecordDao().updateStatus(null, siteIds, path, "0", null);
        context.getMessageQueue().submit(new BackupTask.Builder().setBackupName(path).setRecordId(recordId)
                .setSiteIds(siteIds).setOptions(options).setFilterPass(filterPass).setActionType(ActionType.BACKUP.name())
                .setParams(new ArchiveImporter(siteIds, options).newNameCounts()).build());
        return path;
    }

    /** Queues the restore of the archive of the path in the file store. */
    public void restore(String path) {
        // Only the path travels; the archive is read when the IMPORT message runs.
        context.getMessageQueue().submit(new ImportTask.Builder().filename(path).build());
    }
}
