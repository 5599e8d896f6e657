package app.crawler;

import java.nio.charset.StandardCharsets;

/**
 * Hashes for the hash columns that index URLs and data digests.
 */
public enum HashUtil {

    /** FNV-1, 64 bit, over the UTF-8 bytes. */
    FNV1_64_HASH;

    private static final long FNV_64_INIT = 0xcbf29ce484222325L;

    private static final long FNV_64_PRIME = 0x100000001b3L;

    public long hash64(String value) {
        long hash = FNV_64_INIT;
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // FNV-1 multiplies before it XORs; FNV-1a does the reverse. Swapping the two lines
            // changes every stored hash.
            hash *= FNV_64_PRIME;
            // The mask keeps bytes above 127 from sign-extending into the high bits.
            hash ^= b & 0xff;
        }
        return hash;
    }
}
