package Brinotia;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads text from byte sources. */
final class StringDecoder {
    private StringDecoder() {
    }

    /** args: key, source. Reads the rest of the source as UTF-8 text. */
    static String readString(Object[] args) throws IOException {
        long key = (Long) args[0];
        ByteSource source = (ByteSource) args[1];
        // The stream is closed even when reading fails.
        try (InputStream in = source.getStream(new Object[] { key })) {
            // Loads the whole rest into memory. Malformed UTF-8 becomes replacement characters
            // rather than an error.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** args: buffer, key. Finishes with a buffer: closes it when it can be closed. */
    static void decode(Object[] args) throws IOException {
        Object buffer = args[0];
        // Anything that is not Closeable is left as it is, so a null buffer does nothing.
        if (buffer instanceof Closeable) {
            ((Closeable) buffer).close();
        }
    }
}
