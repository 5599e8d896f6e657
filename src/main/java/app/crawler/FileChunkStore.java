/*
 * Stores file content as chunk entities that reference the file's id and carry a 0-based index,
 * and rebuilds the bytes from them. saveFile deletes the file's existing chunks, splits the new
 * content, gives each chunk a fresh id and saves it. loadFile queries the file's chunks ordered by
 * index ascending, inside a session that is always closed, and joins their bytes in that order.
 */
package app.crawler;

import com.evsaro.common.datastore.Blob;
import com.evsaro.common.jdo.model.FileChunkEntity;
import com.evsaro.common.jdo.model.FileEntity;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;

public class FileChunkStore {

    private PersistenceDao dataAccess;
    /**
     * This is a public static value passed to ByteChunks.split, so changing it affects every
     * instance and every later save.
     */
    public static int chunkSize = 1000000;

    public FileChunkStore(final PersistenceDao dataAccess) {
        this.dataAccess = dataAccess;
    }

    public void deleteChunks(final Long fileId) {
        // A null id deletes nothing, so saving a file that has no id yet skips the cleanup.
        if (fileId == null) {
            return;
        }
        String stmt = "select from " + FileChunkEntity.class.getName() + " where "
                + "fileId" + "==" + fileId;
        this.dataAccess.deleteByQuery(stmt);
    }

    public void saveFile(final FileEntity file, final byte[] content) {
        // Old chunks are removed first so that shorter new content leaves no stale higher-index
        // chunks for loadFile to append.
        deleteChunks(file.getId());
        List<FileChunkEntity> chunks = splitIntoChunks(file, content);
        for (FileChunkEntity chunk : chunks) {
            chunk.setId(IdGenerator.nextId());
            this.dataAccess.saveOrUpdate(chunk);
        }
    }

    public byte[] loadFile(final FileEntity file) {
        List<byte[]> chunks = new ArrayList<byte[]>();
        // The session is closed in finally, even when the query or a blob read throws.
        PersistenceSession session = SpiderSessionProvider.getInstance().getSession(this.dataAccess.getPersistenceManagerFactory());
        PersistenceManager manager = session.getManager();
        try {
            String stmt = "select from " + FileChunkEntity.class.getName() + " where "
                    + "fileId" + "==" + file.getId() + " order by "
                    + "index" + " asc";
            List<FileChunkEntity> found = this.dataAccess.doFindByQuery(manager, stmt);
            // A null query result is treated as no chunks, so the join receives an empty list.
            for (FileChunkEntity chunk : found != null ? found : new ArrayList<FileChunkEntity>()) {
                chunks.add(chunk.getBlob().getBytes());
            }
        } finally {
            session.close();
        }
        return ByteChunks.join(chunks);
    }

    public List<FileChunkEntity> splitIntoChunks(final FileEntity file, final byte[] content) {
        List<FileChunkEntity> chunks = new ArrayList<FileChunkEntity>();
        int index = 0;
        for (byte[] c : ByteChunks.split(content, chunkSize)) {
            Blob blob = new Blob(c);
            // The post-increment numbers the chunks 0, 1, 2 in split order, which is the order
            // loadFile sorts on to restore the bytes.
            chunks.add(new FileChunkEntity(file.getId(), blob, index++));
        }
        return chunks;
    }

}
