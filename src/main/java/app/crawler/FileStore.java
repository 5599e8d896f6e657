package app.crawler;

import com.evsaro.common.jdo.model.FileEntity;

import java.util.List;

/**
 * Files kept in the datastore by name (such as backup archives); their content is stored in chunks by
 * {@link FileChunkStore}.
 */
public class FileStore {

    private final AppContext context;

    private final FileChunkStore chunks;

    public FileStore(AppContext context) {
        this.context = context;
        this.chunks = new FileChunkStore(context.getDao());
    }

    /** Stores the content under the name, replacing what the name held. */
    public void writeBytes(String name, byte[] content) {
        // Looked up by name, so the same name always reaches the same entity.
        FileEntity file = find(name);
        if (file == null) {
            file = new FileEntity();
            file.setName(name);
            // Saved before the chunks are written, so the chunks belong to a stored entity.
            context.getDao().saveOrUpdate(file);
        }
        chunks.saveFile(file, content);
    }

    /** The content stored under the name, or null when there is none. */
    public byte[] readBytes(String name) {
        FileEntity file = find(name);
        // Null when no file has the name.
        return file == null ? null : chunks.loadFile(file);
    }

    /**
     * Stores a finished file under the name. The ids are the caller's ids of the file and its record; the store
     * finds files by name.
     */
    public void storeFile(Long fileId, Long recordId, String name, byte[] content) {
        writeBytes(name, content);
    }

    /** The name under which the store keeps a path: with forward slashes, from the root. */
    public String resolvePath(String path) {
        // Example: "data\\a.zip" becomes "/data/a.zip"; "/x" stays as it is.
        String name = path.replace('\\', '/');
        return name.startsWith("/") ? name : "/" + name;
    }

    private FileEntity find(String name) {
        // The name goes in as a query parameter, so quotes in a name do not end the query text.
        List<FileEntity> files = context.getDao().findByQueryWithParams("select from " + FileEntity.class.getName()
                + " where name == nameParam parameters String nameParam", name);
        // When several files share the name, the first one found is used.
        return files == null || files.isEmpty() ? null : files.get(0);
    }
}
