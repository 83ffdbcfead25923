package Brinotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class GuardedStreamTest {
    private static final byte[] TEXT = "guarded bytes".getBytes(StandardCharsets.US_ASCII);
    private final List<String> calls = new ArrayList<>();

    /**
     * Each call hands out a fresh stream over TEXT, and the source reports itself as streaming.
     */
    private final ByteSource source = new ByteSource() {
        public InputStream getStream(Object[] args) {
            return new ByteArrayInputStream(TEXT);
        }

        public void writeTo(Object[] args) throws IOException {
            ((java.io.OutputStream) args[0]).write(TEXT);
        }

        public boolean isStreaming(Object[] args) {
            return true;
        }
    };

    private final ConnectionHandle handle = new ConnectionHandle() {
        public void release(Object[] args) {
            calls.add("release");
        }

        public void abort(Object[] args) {
            calls.add("abort");
        }

        public boolean isDone(Object[] args) {
            return false;
        }

        public void close() {
            calls.add("close");
        }
    };

    @Test
    public void readingToTheEndReleasesThenClosesTheConnection() throws IOException {
        InputStream in = new GuardedStream(0L, source, handle).openStream(new Object[]{0L});
        assertArrayEquals(TEXT, in.readAllBytes());
        // Reaching the end of the stream already releases and then closes the handle. The later
        // close must repeat neither call.
        assertEquals(List.of("release", "close"), calls);
        in.close();
        assertEquals(List.of("release", "close"), calls);
    }

    @Test
    public void closingEarlyReleasesThenClosesTheConnection() throws IOException {
        InputStream in = new GuardedStream(0L, source, handle).openStream(new Object[]{0L});
        // Closing after one byte still releases before closing rather than aborting.
        in.read();
        in.close();
        assertEquals(List.of("release", "close"), calls);
    }

    @Test
    public void abortingClosesTheConnection() throws IOException {
        WatchedInputStream in = (WatchedInputStream) new GuardedStream(0L, source, handle).openStream(new Object[]{0L});
        // abort skips release and only closes the handle. The cast requires openStream to return a
        // WatchedInputStream.
        in.abort();
        assertEquals(List.of("close"), calls);
    }

    @Test
    public void transferToWritesTheBytesAndReleases() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo writes to the stream at index 0 and ends with release then close, just like a
        // full read.
        new GuardedStream(0L, source, handle).transferTo(new Object[]{out, 0L});
        assertArrayEquals(TEXT, out.toByteArray());
        assertEquals(List.of("release", "close"), calls);
    }
}
