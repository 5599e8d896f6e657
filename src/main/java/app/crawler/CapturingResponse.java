/*
 * Wraps a servlet response so that everything the servlet writes as its body goes into an
 * in-memory buffer instead of to the client. The body stream and the writer are each created
 * lazily, at most once, and only one of the two may be used. Both feed the same capture buffer,
 * which getCapturedBytes returns afterward.
 */
package app.crawler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CapturingResponse extends HttpServletResponseWrapper {

	private ServletOutputStream outputStream;
	private CaptureStream capture;
	private PrintWriter writer;

	public CapturingResponse(HttpServletResponse response) {
		super(response);
	}

	protected ServletOutputStream createCapture() {
		capture = new CaptureStream();
		return capture;
	}

	@Override
	public ServletOutputStream getOutputStream() {
		try {
			if (outputStream != null) {
				return outputStream;
			}
			if (writer != null) {
				throw new IOException("Writer already in use");
			}
			outputStream = createCapture();
			return outputStream;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public PrintWriter getWriter() {
		try {
			if (writer != null) {
				return writer;
			}
			if (outputStream != null) {
				throw new IOException("OutputStream already in use");
			}
			// Characters are encoded with the wrapped response's character encoding; an
			// unsupported encoding fails here and is rethrown.
			writer = new PrintWriter(new OutputStreamWriter(createCapture(), getCharacterEncoding()));
			return writer;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Flushes the writer first so text still held in it reaches the capture; returns null when
	 * neither channel was ever requested.
	 */
	protected byte[] getCapturedBytes() {
		if (writer != null) {
			writer.flush();
		}
		if (capture != null) {
			return capture.toByteArray();
		}
		return null;
	}

	/**
	 * Throws any Throwable, checked ones included, without declaring it; the RuntimeException
	 * return type only lets callers write throw rethrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable) throws T {
		throw (T) throwable;
	}

	class CaptureStream extends ServletOutputStream {
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		@Override
		public void write(int b) {
			buffer.write(b);
		}

		@Override
		public void write(byte b[], int off, int len) {
			buffer.write(b, off, len);
		}

		protected byte[] toByteArray() {
			return buffer.toByteArray();
		}

		public boolean isReady() {
			return false;
		}

		public void setWriteListener(WriteListener listener) {
		}
	}
}
