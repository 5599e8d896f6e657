/*
 * Gson adapter for values declared as plain Object: read turns JSON into nested Lists,
 * insertion-ordered maps, Strings, Doubles, Booleans and nulls, while write passes each non-null
 * value to the adapter Gson picks for its runtime class. It is reachable only through FACTORY,
 * since the constructor is private.
 */
package app.crawler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Adapt to Object for GSON.
 * 
 */
public final class ObjectTypeAdapter extends TypeAdapter<Object> {
	/**
	 * Answers only when the requested raw type is exactly Object; returning null lets Gson try its
	 * other factories for every other type.
	 */
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (type.getRawType() == Object.class) {
				return (TypeAdapter<T>) new ObjectTypeAdapter(gson);
			}
			return null;
		}
	};

	private final Gson gson;

	private ObjectTypeAdapter(Gson gson) {
		this.gson = gson;
	}

	@Override
	public Object read(JsonReader in) throws IOException {
		// Peek does not consume the token, so each branch consumes its own value; nested values
		// recurse, e.g. [1,{"a":true}] reads as a List holding 1.0 and a map {a=true}.
		JsonToken token = in.peek();
		switch (token) {
		case BEGIN_ARRAY:
			List<Object> list = new ArrayList<Object>();
			in.beginArray();
			while (in.hasNext()) {
				list.add(read(in));
			}
			in.endArray();
			return list;
		case BEGIN_OBJECT:
			Map<String, Object> map = new LinkedTreeMap<String, Object>();
			in.beginObject();
			while (in.hasNext()) {
				map.put(in.nextName(), read(in));
			}
			in.endObject();
			return map;
		case STRING:
			return in.nextString();
		case NUMBER:
			// Every number becomes a Double, so 3 reads back as 3.0 and very large longs can lose
			// precision.
			return in.nextDouble();
		case BOOLEAN:
			return in.nextBoolean();
		case NULL:
			in.nextNull();
			return null;
		default:
			throw new IllegalStateException();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(JsonWriter out, Object value) throws IOException {
		if (value == null) {
			out.nullValue();
			return;
		}
		// If the value's class is exactly Object, the lookup yields an ObjectTypeAdapter again and
		// delegating would loop, so that case writes {} instead.
		TypeAdapter<Object> typeAdapter = (TypeAdapter<Object>) gson.getAdapter(value.getClass());
		if (typeAdapter instanceof ObjectTypeAdapter) {
			out.beginObject();
			out.endObject();
			return;
		}
		typeAdapter.write(out, value);
	}
}
