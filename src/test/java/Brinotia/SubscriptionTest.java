package Brinotia;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

public class SubscriptionTest {
    private static final byte[] TEXT = "through the transform and back".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void streamAndWriteToGiveTheDecodedBytes() throws IOException {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(TEXT);
        }
        byte[] coded = gz.toByteArray();
        ByteSource source = new ByteSource() {
            public InputStream getStream(Object[] args) {
                return new ByteArrayInputStream(coded);
            }

            public void writeTo(Object[] args) throws IOException {
                ((OutputStream) args[0]).write(coded);
            }

            public boolean isStreaming(Object[] args) {
                return false;
            }
        };
        Subscription subscription = new Subscription(0, (byte) 0, 0, source);
        try (InputStream in = subscription.openStream(new Object[]{0L})) {
            assertArrayEquals(TEXT, in.readAllBytes());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        subscription.transferTo(new Object[]{out, 0L});
        assertArrayEquals(TEXT, out.toByteArray());
    }
}
