/*
 * Gson adapter for java.util.Date. It writes dates in the US-locale default date-time format. It
 * reads strings by trying the JVM default locale, then US, then an ISO-8601 UTC pattern. FACTORY
 * creates a new adapter only when the raw type is Date. DateFormat instances are not thread-safe,
 * so parsing and formatting synchronize on the adapter instance.
 */
package app.crawler;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class LocaleDateTypeAdapter
        extends TypeAdapter {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson context, TypeToken<T> typeToken) {
            // Returning null tells Gson this factory does not handle the type; each Date request
            // gets its own adapter.
            return (TypeAdapter<T>) ((typeToken.getRawType() == Date.class) ? new LocaleDateTypeAdapter() : null);
        }
    };

    /**
     * Writing uses the US format, so the output does not depend on the server's default locale.
     */
    private final DateFormat usFormat = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);

    /**
     * This format uses the JVM default locale at the time the adapter is constructed.
     */
    private final DateFormat defaultFormat = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT);

    private final DateFormat isoFormat = createIsoFormat();

    private static DateFormat createIsoFormat() {
        // The Z is a quoted literal, not a zone field, so the UTC time zone set next is what makes
        // these strings read as UTC.
        DateFormat result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        result.setTimeZone(TimeZone.getTimeZone("UTC"));
        return result;
    }

    public Date readDate(JsonReader in) throws IOException {
        // A JSON null is consumed and read as a null Date.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return parseDate(in.nextString());
    }

    // tries the default locale, then US, then ISO 8601
    private synchronized Date parseDate(String date) {
        // The first format that succeeds wins, so a string valid in both the default and US
        // locales is read by the default one. If all three fail, a JsonSyntaxException carries the
        // string and the last ParseException.
        try {
            return this.defaultFormat.parse(date);
        } catch (ParseException ignore) {
            try {
                return this.usFormat.parse(date);
            } catch (ParseException ignored) {
                try {
                    return this.isoFormat.parse(date);
                } catch (ParseException e) {
                    throw new JsonSyntaxException(date, e);
                }
            }
        }
    }

    /**
     * This is synchronized because usFormat is shared with parseDate.
     */
    public synchronized void writeDate(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        // Output in the US format reads back through the second parse attempt when the default
        // locale differs.
        out.value(this.usFormat.format(value));
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return readDate(in);
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeDate(out, (Date) value);
    }
}
