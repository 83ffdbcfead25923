package Brinotia;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipException;
import org.junit.Test;

public class ZlibHeaderInputStreamTest {
    private static final byte[] TEXT = "zlib or raw, the same text comes back. zlib or raw.".getBytes(StandardCharsets.US_ASCII);

    private static byte[] deflate(boolean nowrap) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bos, new Deflater(Deflater.DEFAULT_COMPRESSION, nowrap))) {
            out.write(TEXT);
        }
        return bos.toByteArray();
    }

    private static byte[] inflate(byte[] data) throws IOException {
        try (InputStream in = new ZlibHeaderInputStream(new ByteArrayInputStream(data), 0L)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void inflatesZlibWrappedAndRawDeflate() throws IOException {
        assertArrayEquals(TEXT, inflate(deflate(false)));
        assertArrayEquals(TEXT, inflate(deflate(true)));
    }

    @Test(expected = ZipException.class)
    public void refusesEmptyStream() throws IOException {
        new ZlibHeaderInputStream(new ByteArrayInputStream(new byte[0]), 0L);
    }
}
