/*
 * Gson helpers: parse reads one JSON element and maps Gson's stream exceptions to
 * JsonSyntaxException or JsonIOException, write serializes an element through Gson's JSON_ELEMENT
 * adapter, and asWriter adapts any Appendable to a Writer. The adapter reuses one CharBuffer view
 * over the caller's char array rather than building a String for each write.
 */
package app.crawler;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

public final class JsonStreams {
	
	public static JsonElement parse(JsonReader reader) {
		// lenient stays true only until peek succeeds, which separates an empty input from a
		// truncated one: "" yields JsonNull, while "[1," throws JsonSyntaxException.
		boolean lenient = true;
		try {
			reader.peek();
			lenient = false;
			return TypeAdapters.JSON_ELEMENT.read(reader);
		} catch (EOFException e) {
			/*
			 * We return a JsonNull for empty documents instead of throwing.
			 */
			if (lenient) {
				return JsonNull.INSTANCE;
			}
			throw new JsonSyntaxException(e);
		} catch (MalformedJsonException e) {
			throw new JsonSyntaxException(e);
		} catch (IOException e) {
			throw new JsonIOException(e);
		} catch (NumberFormatException e) {
			// A number token that cannot be parsed is reported as a syntax error.
			throw new JsonSyntaxException(e);
		}
	}
	
	public static void write(JsonElement element, JsonWriter writer) throws IOException {
        TypeAdapters.JSON_ELEMENT.write(writer, element);
    }
	
	private static final class AppendableWriter extends Writer {
		private final Appendable target;
		private final CharBuffer view = new CharBuffer();

		private AppendableWriter(Appendable target) {
			this.target = target;
		}

		@Override
		public void write(char[] chars, int offset, int length) throws IOException {
			// The single view is repointed at each caller's array on every write.
			view.chars = chars;
			// Appendable.append takes an end index, not a length: offset 2 and length 3 append
			// characters 2 to 4.
			target.append(view, offset, offset + length);
		}

		@Override
		public void write(int i) throws IOException {
			// The int is cast to char, keeping only its low 16 bits.
			target.append((char) i);
		}
		
		/**
		 * flush and close do nothing, so closing this writer leaves the Appendable open.
		 */
		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}

		/**
		 * A simple readable sequence of characters. This class does not support
		 * {@link #equals}/{@link #hashCode}, and {@link #toString} isn't guaranteed to be
		 * a copy of the character data.
		 */
		static class CharBuffer implements CharSequence {
			char[] chars;

			public int length() {
				// The length is the whole array; the range actually appended comes from the
				// indices passed to append.
				return chars.length;
			}

			public char charAt(int i) {
				return chars[i];
			}

			public CharSequence subSequence(int start, int end) {
				// subSequence copies the range into a new String.
				return new String(chars, start, end - start);
			}
		}
	}
	
	public static Writer asWriter(Appendable appendable) {
		// A target that is already a Writer is returned as is, without wrapping.
		return appendable instanceof Writer ? (Writer) appendable : new AppendableWriter(appendable);
	}
	
}
