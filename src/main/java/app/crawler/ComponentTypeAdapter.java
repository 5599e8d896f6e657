package app.crawler;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Reads with the adapter of a declared element type and writes each value with
 * the adapter of its runtime class when that class is more specific, unless only
 * the declared type has a custom adapter (as Gson's runtime-type wrapper does).
 */
final class ComponentTypeAdapter<T> extends TypeAdapter<T> {

    private final Gson context;
    private final TypeAdapter<T> delegate;
    private final Class<T> type;

    ComponentTypeAdapter(Gson context, TypeAdapter<T> delegate, Class<T> type) {
        this.context = context;
        this.delegate = delegate;
        this.type = type;
    }

    @Override
    public T read(JsonReader in) throws IOException {
        // Reading has no runtime class to go by, so the declared type's adapter always reads.
        return delegate.read(in);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(JsonWriter out, T value) throws IOException {
        TypeAdapter<T> chosen = delegate;
        // A null value, or one of exactly the declared class, is written by the delegate.
        if (value != null && value.getClass() != type) {
            TypeAdapter<T> runtime = (TypeAdapter<T>) context.getAdapter(value.getClass());
            // The runtime adapter wins unless it is only reflective while the delegate is custom;
            // then the custom adapter keeps the value's format.
            if (!(runtime instanceof ReflectiveTypeAdapterFactory.Adapter)
                    || delegate instanceof ReflectiveTypeAdapterFactory.Adapter) {
                chosen = runtime;
            }
        }
        chosen.write(out, value);
    }
}
