package app.crawler;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

/**
 * Digests that identify crawl forms and data.
 */
public final class CrawlIdUtils {

    private CrawlIdUtils() {
    }

    /** The MD5 of the text's UTF-8 bytes, as 32 hex digits. */
    @SuppressWarnings("deprecation")
    public static String computeMd5(String text) {
        // Changing the hash or charset would change every digest, so stored forms would no longer
        // match.
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8).toString();
    }
}
