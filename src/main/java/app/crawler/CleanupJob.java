/*
 * Serializable contract for a cleanup job that runs either one batch of a given size, returning a
 * boolean, or a full pass, each taking a parameter map.
 */
package app.crawler;

import java.io.Serializable;
import java.util.Map;

public interface CleanupJob extends Serializable{
     public abstract boolean runBatch(int batchSize, Map<String, Object> parameters);
     public abstract void run(Map<String, Object> parameters);
}
