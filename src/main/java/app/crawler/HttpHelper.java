package app.crawler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Writes a request body on an HTTP connection.
 */
public final class HttpHelper {

    private HttpHelper() {
    }

    /** Sends the body as a form post; an empty body sends nothing, so that a GET stays a GET. */
    public static void writeBody(HttpURLConnection conn, String body) throws IOException {
        if (body == null || body.isEmpty()) {
            return;
        }
        // A Content-Type the caller set is kept.
        if (conn.getRequestProperty("Content-Type") == null) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        // getOutputStream throws unless output is enabled first.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // The body is always UTF-8, whatever charset the request names.
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
