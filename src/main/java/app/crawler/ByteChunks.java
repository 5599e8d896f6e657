package app.crawler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.primitives.Bytes;

/**
 * Splits content into chunks of a size and joins them again.
 */
public final class ByteChunks {

    private ByteChunks() {
    }

    /**
     * The last chunk holds the remainder: 10 bytes at size 4 give 4, 4 and 2. Empty content gives
     * an empty list; size must be above zero.
     */
    public static List<byte[]> split(byte[] content, int size) {
        List<byte[]> chunks = new ArrayList<byte[]>();
        for (int from = 0; from < content.length; from += size) {
            chunks.add(Arrays.copyOfRange(content, from, Math.min(content.length, from + size)));
        }
        return chunks;
    }

    public static byte[] join(List<byte[]> chunks) {
        return Bytes.concat(chunks.toArray(new byte[0][]));
    }
}
