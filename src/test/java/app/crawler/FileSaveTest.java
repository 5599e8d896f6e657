package app.crawler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evsaro.crawler.model.Crawler_FileDownloadStatusTable;
import com.evsaro.plugin.FileSavePlugin;
import com.evsaro.plugin.bo.FileSavePluginBo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File-save plugins run on the files a page links to, and the file store that keeps content in chunks.
 */
class FileSaveTest {

    static LocalSite site;

    /**
     * It is volatile because the server thread reads it. Switching to "v2" shows whether a
     * download was done again.
     */
    static volatile String version = "v1";

    final AppContext ctx = ConfigFactory.getInstance().getAppContext();

    /** Downloads the file into the program's file store under its sub-folder and links to the stored copy. */
    public static class StoringPlugin implements FileSavePlugin {
        @Override
        public String execute(FileSavePluginBo bo) throws Exception {
            byte[] bytes;
            try (InputStream in = new URL(bo.getUrl()).openStream()) {
                bytes = in.readAllBytes();
            }
            FileStore store = ConfigFactory.getInstance().getAppContext().getFileStore();
            // Example: sub-dir "docs" and URL ".../files/a.txt" give "docs/a.txt", which resolves
            // to "/docs/a.txt".
            String path = store.resolvePath(bo.getParams().get("file.save.sub.dir") + "/"
                    + bo.getUrl().substring(bo.getUrl().lastIndexOf('/') + 1));
            store.writeBytes(path, bytes);
            return path;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        site = new LocalSite().handle("/files/", ex -> LocalSite.send(ex, 200, "text/plain",
                (ex.getRequestURI().getPath() + " " + version).getBytes(StandardCharsets.UTF_8)));
    }

    @AfterAll
    static void stop() {
        site.stop();
    }

    @Test
    void aFileSavePluginStoresTheFilesOfAPage() {
        String html = "<img src=\"/files/a.txt\"><img src=\"/files/b.txt\">";
        FetchRequest request = new FetchRequest(null, StoringPlugin.class.getName(), new HashMap<String, String>(),
                null, null);
        FileSaveManager manager = new FileSaveManager(ctx);
        // Group 1 of the pattern takes each src. Each link is downloaded and replaced by the
        // stored path.
        String saved = manager.runFileSavePlugin(request, html, "src=\"([^\"]+)\"", site.url("/page"), "docs", 31L, 1L);
        assertEquals("<img src=\"/docs/a.txt\"><img src=\"/docs/b.txt\">", saved);
        assertEquals("/files/a.txt v1", new String(ctx.getFileStore().readBytes("/docs/a.txt"), StandardCharsets.UTF_8));

        // Rows are ordered by original URL, so index 1 is b.txt.
        List<Crawler_FileDownloadStatusTable> downloads = ctx.getDao().findByQuery("select from "
                + Crawler_FileDownloadStatusTable.class.getName() + " where siteId==31 order by originalFile asc");
        assertEquals(site.url("/files/a.txt"), downloads.get(0).getOriginalFile());
        assertEquals(2, downloads.size());
        version = "v2";
        // The retry downloads b.txt again and overwrites it with the "v2" content.
        manager.retryFileDownload(request, downloads.get(1), 1);
        assertEquals("/files/b.txt v2", new String(ctx.getFileStore().readBytes("/docs/b.txt"), StandardCharsets.UTF_8));

        FetchRequest missing = new FetchRequest(null, "no.such.Plugin", new HashMap<String, String>(),
                "http://127.0.0.1/plugin/none.jar", null);
        // The plugin class cannot be loaded, so the HTML comes back unchanged.
        assertEquals(html, manager.runFileSavePlugin(missing, html, "src=\"([^\"]+)\"", site.url("/"), "docs", 31L, 1L));
    }

    @Test
    void theFileStoreKeepsContentInChunks() {
        int chunkSize = FileChunkStore.chunkSize;
        // The chunk size is static and shared, so it is restored in finally. With 4, ten bytes
        // take three chunks: 4 + 4 + 2.
        FileChunkStore.chunkSize = 4;
        try {
            FileStore store = ctx.getFileStore();
            store.writeBytes("/backup/x.zip", "0123456789".getBytes(StandardCharsets.UTF_8));
            assertArrayEquals("0123456789".getBytes(StandardCharsets.UTF_8), store.readBytes("/backup/x.zip"));
            // The shorter content replaces the old one whole, with no old chunks read back after
            // it.
            store.storeFile(1L, 2L, "/backup/x.zip", "abc".getBytes(StandardCharsets.UTF_8));
            assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), store.readBytes("/backup/x.zip"));
            store.writeBytes("/backup/x.zip", new byte[0]);
            assertEquals(0, store.readBytes("/backup/x.zip").length);
            // A path never written reads as null, while an empty file reads as zero bytes.
            assertNull(store.readBytes("/backup/none.zip"));
            // Backslashes become slashes, and a leading slash is added.
            assertEquals("/backup/y.zip", store.resolvePath("backup\\y.zip"));
        } finally {
            FileChunkStore.chunkSize = chunkSize;
        }
    }
}
