package Brinotia;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import org.junit.Test;

// BlockCipherOutputStream writes through its CipherEngine; KeyedInputStream reads it back
// through DecryptingStreamBase and CipherSpec.
public class BlockCipherOutputStreamTest {
    private static final byte[] TEXT = "carried through the transform and back, and back again".getBytes(StandardCharsets.US_ASCII);

    /**
     * Writes a 10-byte slice, then one byte, then the rest, so the array and single-byte write
     * paths both feed one stream. flushPending goes to the writer unchanged, and both modes must
     * read back the same bytes.
     */
    private static byte[] roundTrip(boolean flushPending) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (BlockCipherOutputStream out = new BlockCipherOutputStream(bos, new CipherEngine(), flushPending)) {
            out.write(TEXT, 0, 10);
            out.write(TEXT[10]);
            out.write(TEXT, 11, TEXT.length - 11);
        }
        // The writer is closed by the try block before toByteArray is taken, so whatever close
        // emits is part of what is read back.
        try (InputStream in = new KeyedInputStream(new ByteArrayInputStream(bos.toByteArray()), 0L)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void bytesComeBackInBothModes() throws IOException {
        assertArrayEquals(TEXT, roundTrip(true));
        assertArrayEquals(TEXT, roundTrip(false));
    }

    @Test
    public void zlibDataWithAPresetDictionaryComesBack() throws IOException {
        byte[] dictionary = "through the transform and back".getBytes(StandardCharsets.US_ASCII);
        Deflater deflater = new Deflater();
        deflater.setDictionary(dictionary);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bos, deflater)) {
            out.write(TEXT);
        }
        // The deflater was given a preset dictionary, so the reader needs the same dictionary
        // bytes to inflate the data.
        try (InputStream in = new KeyedInputStream(new ByteArrayInputStream(bos.toByteArray()), false, 0L, 15, dictionary)) {
            assertArrayEquals(TEXT, in.readAllBytes());
        }
    }
}
