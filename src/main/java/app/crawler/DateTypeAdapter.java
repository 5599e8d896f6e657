package app.crawler;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

/**
 * Writes and reads dates in JSON with date patterns: one to write, one to read.
 */
public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * The pattern serialize formats with.
     */
    private final String outPattern;

    /**
     * The pattern deserialize parses with; it may differ from outPattern, so the written and read
     * forms can differ.
     */
    private final String inPattern;

    public DateTypeAdapter(String pattern) {
        // One pattern for both ways, so a written date reads back in the same form.
        this(pattern, pattern);
    }

    public DateTypeAdapter(String outPattern, String inPattern) {
        this.outPattern = outPattern;
        this.inPattern = inPattern;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(DateUtil.formatDate(src, outPattern));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            return DateUtil.parseWithPattern(json.getAsString(), inPattern);
        } catch (ParseException e) {
            // Text that does not fit inPattern becomes Gson's JsonParseException.
            throw new JsonParseException(e);
        }
    }
}
