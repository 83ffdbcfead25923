package Brinotia;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Stream helpers. */
final class StreamUtil {
    private StreamUtil() {
    }

    /** args: key, output, text. Writes the text as UTF-8. */
    static void writeString(Object[] args) throws IOException {
        // The key in args[0] is not read. The output is neither flushed nor closed.
        OutputStream out = (OutputStream) args[1];
        String text = (String) args[2];
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
