/*
 * Converts java.sql.Time to and from JSON as a 12-hour clock string with an AM/PM marker, and
 * passes JSON null through as null. The public FACTORY lets Gson pick this adapter for the Time
 * type.
 */
package app.crawler;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class SqlTimeTypeAdapter extends TypeAdapter<java.sql.Time> {
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(Gson gsonObj, TypeToken<T> typeToken) {
      // Returning null for every other type lets Gson go on to its other factories.
      return  typeToken.getRawType() == Time.class ? (TypeAdapter<T>) new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * SimpleDateFormat keeps mutable state and is not thread-safe, which is why read and write are
   * synchronized on the adapter.
   */
  private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

  @Override
  public synchronized Time read(final JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    } 
    try {
      // A time-only string parses to that clock time on the epoch day in the default time zone;
      // text that does not match the pattern becomes a JsonSyntaxException.
      final java.util.Date date = timeFormat.parse(in.nextString());
      return new Time(date.getTime());
    } catch (final ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override
  public synchronized void write(final JsonWriter out, final java.sql.Time value) throws IOException {
    // For example, 14:05:09 is written as 02:05:09 PM, with the AM/PM marker taken from the
    // default locale.
    out.value(value == null ? null : timeFormat.format(value));
  }

  
}
