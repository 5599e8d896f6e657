package app.crawler;

import java.util.HashMap;
import java.util.Map;

/**
 * The progress of a restore ({@link ArchiveImporter#readArchive}): the number of archive entries done (its count
 * and position are the one number), the old-to-new id maps by table, and the site that the sites go to (null:
 * matched by name).
 */
public class ImportCollector {

    private Long id;

    /**
     * Keyed by table name. Each map takes an old id to its new id.
     */
    private Map<String, Map<Long, Long>> maps = new HashMap<String, Map<Long, Long>>();

    /**
     * Count and position are this one field, so setCount and setPosition overwrite each other.
     */
    private long count;

    private String userId;

    private String taskName;

    public Long getId() {
        return id;
    }

    public Map<String, Map<Long, Long>> getMaps() {
        return maps;
    }

    /** Carries on the id maps of the run that stopped; null keeps the empty ones. */
    public void setMaps(Map<String, Map<Long, Long>> maps) {
        // A fresh task carries null maps. Keeping the empty map spares readers a null check.
        if (maps != null) {
            this.maps = maps;
        }
    }

    public long getPosition() {
        return count;
    }

    public void setPosition(long position) {
        this.count = position;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
}
