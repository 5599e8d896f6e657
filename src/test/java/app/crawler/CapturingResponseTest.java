package app.crawler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class CapturingResponseTest {

    private static CapturingResponse capture() {
        // The wrapped response answers only getCharacterEncoding and fails on any other call, so
        // all output must stay in the capture and never reach it.
        HttpServletResponse target = (HttpServletResponse) Proxy.newProxyInstance(
                HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getCharacterEncoding")) {
                        return "ISO-8859-1";
                    }
                    throw new AssertionError("reached the wrapped response: " + method.getName());
                });
        return new CapturingResponse(target);
    }

    @Test
    void writerOutputIsCapturedWithoutFlush() {
        CapturingResponse response = capture();
        // Nothing is captured until a writer or stream is asked for, so the result is null rather
        // than an empty array.
        assertNull(response.getCapturedBytes());
        PrintWriter writer = response.getWriter();
        writer.print("<p>page</p>");
        assertSame(writer, response.getWriter());
        // The writer is never flushed, yet the printed text must already be in the captured bytes.
        assertEquals("<p>page</p>", new String(response.getCapturedBytes(), StandardCharsets.US_ASCII));
        assertThrows(IOException.class, response::getOutputStream);

        CapturingResponse latin = capture();
        latin.getWriter().print("caf\u00e9");
        // The encoding comes from the wrapped response, ISO-8859-1, so é becomes the single byte
        // 0xE9.
        assertArrayEquals(new byte[] {'c', 'a', 'f', (byte) 0xe9}, latin.getCapturedBytes());
    }

    @Test
    void streamOutputIsCapturedAndExcludesWriter() throws IOException {
        CapturingResponse response = capture();
        ServletOutputStream out = response.getOutputStream();
        // Offset 1 and length 2 write {2, 3}, and write(4) then gives {2, 3, 4}.
        out.write(new byte[] {1, 2, 3}, 1, 2);
        out.write(4);
        assertSame(out, response.getOutputStream());
        assertArrayEquals(new byte[] {2, 3, 4}, response.getCapturedBytes());
        assertThrows(IOException.class, response::getWriter);
    }
}
