package app.crawler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip being written into a byte buffer: the entries go to the attached zip stream, which writes into the
 * attached buffer. It counts the entries written through it.
 */
public class ZipWriter {

    /**
     * Nothing here writes the zip into the buffer. The caller makes the attached zip stream write
     * into the attached buffer.
     */
    private ZipOutputStream zipStream;

    private ByteArrayOutputStream byteStream;

    private Integer taskId;

    private int count;

    public void attachZip(ZipOutputStream zipStream) {
        this.zipStream = zipStream;
    }

    public void attachBuffer(ByteArrayOutputStream byteStream) {
        this.byteStream = byteStream;
    }

    public ZipOutputStream getZipStream() {
        return zipStream;
    }

    public ByteArrayOutputStream getByteStream() {
        return byteStream;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    /**
     * Counts putNextEntry calls that did not throw, not entries closed.
     */
    public int getCount() {
        return count;
    }

    /**
     * Throws NullPointerException before attachZip. The count grows only when putNextEntry
     * succeeds.
     */
    public void putNextEntry(ZipEntry entry) throws IOException {
        zipStream.putNextEntry(entry);
        count++;
    }

    public void write(byte[] data) throws IOException {
        zipStream.write(data);
    }

    public void closeEntry() throws IOException {
        zipStream.closeEntry();
    }

    /**
     * Flushing does not finish the zip. The buffer holds a complete zip only after the zip stream
     * is finished or closed.
     */
    public void flush() throws IOException {
        zipStream.flush();
    }
}
