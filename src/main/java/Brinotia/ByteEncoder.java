package Brinotia;

import java.util.Base64;

/** Base64 encoder; a line length of 0 (or less) writes one unbroken line. */
public class ByteEncoder {
    private final int lineLength;

    public ByteEncoder(long key, int lineLength) {
        this.lineLength = lineLength;
    }

    /** args: key, bytes. */
    public byte[] encode(Object[] args) {
        byte[] data = (byte[]) args[1];
        // The line length is rounded down to a multiple of 4, so 78 becomes 76. Lengths 1 to 3
        // become 0, which means no line breaks. Lines end with CRLF.
        return lineLength > 0 ? Base64.getMimeEncoder(lineLength / 4 * 4, new byte[] { '\r', '\n' }).encode(data)
                : Base64.getEncoder().encode(data);
    }

    /** args: key, bytes, chunked (76-char lines). */
    public static byte[] encodeBytes(Object[] args) {
        byte[] data = (byte[]) args[1];
        boolean chunked = (Boolean) args[2];
        // The MIME encoder writes 76-char lines ending in CRLF. args[2] must be a Boolean.
        return chunked ? Base64.getMimeEncoder().encode(data) : Base64.getEncoder().encode(data);
    }
}
