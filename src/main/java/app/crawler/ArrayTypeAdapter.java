/*
 * Converts Java arrays to and from JSON arrays for Gson. The factory claims only array types,
 * looks up the adapter for the element type and builds an adapter around it. Reading and writing
 * then pass each element to that element adapter, which the constructor wraps together with the
 * element's raw class.
 */
package app.crawler;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class ArrayTypeAdapter<E> extends TypeAdapter<Object> {
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      Type type = typeToken.getType();
      // Accepts both generic array types such as List<String>[] and plain array classes such as
      // int[]; returning null lets Gson ask its other factories.
      if (!(type instanceof GenericArrayType || type instanceof Class && ((Class<?>) type).isArray())) {
        return null;
      }

      Type componentType = $Gson$Types.getArrayComponentType(type);
      TypeAdapter<?> componentTypeAdapter = gson.getAdapter(TypeToken.get(componentType));
      return new ArrayTypeAdapter(gson, componentTypeAdapter, $Gson$Types.getRawType(componentType));
    }
  };

  private final Class<E> componentType;
  private final TypeAdapter<E> componentTypeAdapter;

  public ArrayTypeAdapter(Gson context, TypeAdapter<E> componentTypeAdapter, Class<E> componentType) {
    this.componentTypeAdapter = new ComponentTypeAdapter<E>(context, componentTypeAdapter, componentType);
    this.componentType = componentType;
  }

  @Override public Object read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    // Elements are gathered in a list first because the JSON array's length is known only after
    // its end has been read.
    List<E> list = new ArrayList<E>();
    in.beginArray();
    while (in.hasNext()) {
      E instance = componentTypeAdapter.read(in);
      list.add(instance);
    }
    in.endArray();
    // Array.newInstance with the raw component class also builds primitive arrays: for int[] it
    // makes an int[] of the list's size, and Array.set unboxes each Integer into it.
    Object array = Array.newInstance(componentType, list.size());
    for (int i = 0; i < list.size(); i++) {
      Array.set(array, i, list.get(i));
    }
    return array;
  }

  @Override public void write(JsonWriter out, Object value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }

    out.beginArray();
    // Array.getLength and Array.get also work on primitive arrays, handing each element back
    // boxed.
    for (int i = 0, length = Array.getLength(value); i < length; i++) {
      @SuppressWarnings("unchecked") // Arrays are covariant, so this cast is always safe
      E element = (E) Array.get(value, i);
      componentTypeAdapter.write(out, element);
    }
    out.endArray();
  }
}
