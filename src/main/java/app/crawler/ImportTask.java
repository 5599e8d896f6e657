package app.crawler;

import java.util.Map;

/**
 * The message that starts a restore ({@link RestoreTaskImporter}): the archive's name in the file store and, when a
 * run stopped on its time budget, the entries done and the id maps built so far.
 */
public final class ImportTask extends PoolEntryBase {

    private static final long serialVersionUID = 1L;

    private String filename;

    private String userId;

    private String taskName;

    /**
     * 0 on a first run. On a resumed run it is the number of entries already done.
     */
    private long count;

    /**
     * Null on a first run. ImportCollector.setMaps then keeps its empty maps.
     */
    private Map<String, Map<Long, Long>> maps;

    public ImportTask() {
        // Every ImportTask carries the IMPORT key, including one made by the builder.
        setKey(ActionType.IMPORT.name());
    }

    public String getFilename() {
        return filename;
    }

    public String getUserId() {
        return userId;
    }

    public String getTaskName() {
        return taskName;
    }

    public long getCount() {
        return count;
    }

    /** The entries done: the count. */
    public long getFileCounter() {
        // This returns the same value as getCount.
        return count;
    }

    public Map<String, Map<Long, Long>> getMaps() {
        return maps;
    }

    @Override
    public Object getExtra() {
        // The extra is the id maps themselves, the same object getMaps returns.
        return maps;
    }

    /** Builds an ImportTask. */
    public static class Builder {

        /**
         * Each setter writes into this one instance. build returns it each time, so later setter
         * calls change a task already built.
         */
        private final ImportTask task = new ImportTask();

        public Builder filename(String filename) {
            task.filename = filename;
            return this;
        }

        public Builder userId(String userId) {
            task.userId = userId;
            return this;
        }

        public Builder taskName(String taskName) {
            task.taskName = taskName;
            return this;
        }

        public Builder count(long count) {
            task.count = count;
            return this;
        }

        public Builder maps(Map<String, Map<Long, Long>> maps) {
            task.maps = maps;
            return this;
        }

        public ImportTask build() {
            return task;
        }
    }
}
