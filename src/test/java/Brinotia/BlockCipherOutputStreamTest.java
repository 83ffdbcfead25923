package Brinotia;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

// BlockCipherOutputStream writes through its CipherEngine; KeyedInputStream reads it back
// through DecryptingStreamBase and CipherSpec.
public class BlockCipherOutputStreamTest {
    private static final byte[] TEXT = "carried through the transform and back, and back again".getBytes(StandardCharsets.US_ASCII);

    private static byte[] roundTrip(boolean flushPending) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (BlockCipherOutputStream out = new BlockCipherOutputStream(bos, new CipherEngine(), flushPending)) {
            out.write(TEXT, 0, 10);
            out.write(TEXT[10]);
            out.write(TEXT, 11, TEXT.length - 11);
        }
        try (InputStream in = new KeyedInputStream(new ByteArrayInputStream(bos.toByteArray()), 0L)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void bytesComeBackInBothModes() throws IOException {
        assertArrayEquals(TEXT, roundTrip(true));
        assertArrayEquals(TEXT, roundTrip(false));
    }
}
