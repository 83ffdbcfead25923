package Brinotia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The default coders of a session: UTF-8 text, at most the settings' limit in bytes. */
public final class Codecs {
    private Codecs() {
    }

    /** args: settings, key. Decodes bytes to a String. */
    public static Coder createDecoder(Object[] args) {
        final Settings settings = (Settings) args[0];
        // Argument order differs: settings comes first here and second in createEncoder.
        return coderArgs -> {
            byte[] bytes = (byte[]) coderArgs[0];
            checkLimit(bytes.length, settings);
            return new String(bytes, StandardCharsets.UTF_8);
        };
    }

    /** args: key, settings. Encodes a String (or passes bytes) to bytes. */
    public static Coder createEncoder(Object[] args) {
        final Settings settings = (Settings) args[1];
        return coderArgs -> {
            Object value = coderArgs[0];
            // Byte arrays pass unchanged; String.valueOf turns null into the four bytes of "null".
            byte[] bytes = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            checkLimit(bytes.length, settings);
            return bytes;
        };
    }

    private static void checkLimit(int length, Settings settings) throws IOException {
        int limit = settings.getLimit(new Object[0]);
        // A limit of 0 or below means no limit; the count is bytes, so 'é' counts 2.
        if (limit > 0 && length > limit) {
            throw new IOException("message of " + length + " bytes exceeds the limit of " + limit);
        }
    }
}
