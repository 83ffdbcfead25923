package Brinotia.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import Brinotia.CharsetLookup;
import Brinotia.LongKeyedProxy;
import Brinotia.ZlibHeaderInputStream;

/**
 * Uses the library as a caller outside its package does: a zlib stream, a typed store
 * and a charset lookup, printing what each returns.
 */
public final class LibraryExample {

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Closing the deflater writes its final block before packed is read.
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            out.write("hello from a zlib stream".getBytes(StandardCharsets.UTF_8));
        }
        // DeflaterOutputStream's default Deflater writes the zlib format, header included.
        try (InputStream in = new ZlibHeaderInputStream(new ByteArrayInputStream(packed.toByteArray()), 0L)) {
            System.out.println("stream: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        LongKeyedProxy store = new LongKeyedProxy();
        // putInt takes name, value, key. getInt below takes name, key, default.
        store.putInt(new Object[] { "retries", 3, 0L });
        // "timeout" was never stored, so its default of 30 is printed.
        System.out.println("store: retries = " + store.getInt(new Object[] { "retries", 0L, -1 })
                + ", timeout (not stored) = " + store.getInt(new Object[] { "timeout", 0L, 30 }));

        System.out.println("charset: " + CharsetLookup.forNameOrNull(new Object[] { 0L, "UTF-8" })
                + ", unknown name gives " + CharsetLookup.forNameOrNull(new Object[] { 0L, "no-such-charset" }));
    }
}
