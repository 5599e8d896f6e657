package app.crawler;

import java.io.IOException;
import java.util.Map;

/**
 * A table handler of the backup archive ({@link ArchiveImporter}): writes its rows into the zip and imports them back.
 */
public interface DataHandler {

    /**
     * Writes the handler's rows of the given ids into the zip, from the position that the checkpoint map holds
     * under the handler's key; the key leaves the map when the table is done.
     */
    void writeData(ZipWriter zipWriter, Long[] ids, Map<String, Integer> checkpointMap, boolean withSensitive)
            throws IOException, TimeBudgetExceededException;

    /** Imports one archive entry, mapping old ids to new ones through the map of id maps by table. */
    void importData(String xml, Long id, Map<String, Map<Long, Long>> idMaps) throws TimeBudgetExceededException;
}
