package Brinotia;

import java.io.UnsupportedEncodingException;

public class StringBytes {
    /** args: text, charset name, key; the platform charset when the name is unknown. */
    public static byte[] getBytes(Object[] args) {
        String data = (String) args[0];
        String charset = (String) args[1];
        // Null input fails with IllegalArgumentException before any encoding is tried.
        if (data == null) {
            throw new IllegalArgumentException("Input may not be null");
        }
        if (charset == null || charset.isEmpty()) {
            throw new IllegalArgumentException("Charset may not be null or empty");
        }
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default, so the bytes can differ
            // between machines.
            return data.getBytes();
        }
    }
}
