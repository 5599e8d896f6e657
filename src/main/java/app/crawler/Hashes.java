package app.crawler;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Digests of the program's files.
 */
public final class Hashes {

    private Hashes() {
    }

    /**
     * The MD5 hex digest of a file under the web application's WEB-INF folder (the parent of the classes folder),
     * or null when it cannot be read.
     */
    public static String fileDigestHex(String path) {
        // Decoding turns escapes in the classes path, such as %20 for a space, back into the
        // characters the file system expects.
        String classes = URLDecoder.decode(Hashes.class.getResource("/").getPath(), StandardCharsets.UTF_8);
        try {
            // The path is resolved against the parent of the classes folder, so "web.xml" names
            // WEB-INF/web.xml.
            byte[] data = Files.readAllBytes(new File(new File(classes).getParentFile(), path).toPath());
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            // A missing file, an unreadable file or a missing algorithm all give null.
            return null;
        }
    }
}
