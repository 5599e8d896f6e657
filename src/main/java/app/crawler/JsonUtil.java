package app.crawler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * JSON on Gson. Subclass it with the type to read: {@code new JsonUtil<List<X>>() {}.fromJson(json)}.
 */
public class JsonUtil<T> {

    private static final Gson GSON = new Gson();

    public T fromJson(String json) {
        // The type is read from the anonymous subclass's generic superclass. A plain new
        // JsonUtil<X>() has no type argument to read, so this cast throws ClassCastException.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    /**
     * Builds a new Gson from the builder on every call.
     */
    public static String toJson(Object o, GsonBuilder builder) {
        return builder.create().toJson(o);
    }

    /**
     * Uses the Gson the caller passes, so that instance's adapters, such as
     * LocaleDateTypeAdapter.FACTORY, decide how values are read.
     */
    public static Object parseValue(Gson gson, String json, Class<?> type) {
        return gson.fromJson(json, type);
    }
}
