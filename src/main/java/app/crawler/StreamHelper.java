package app.crawler;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions of lists.
 */
public final class StreamHelper {

    private StreamHelper() {
    }

    /** The values as strings. */
    public static List<String> toStringList(List<?> values) {
        List<String> result = new ArrayList<String>();
        for (Object value : values) {
            result.add(String.valueOf(value));
        }
        return result;
    }
}
