package Brinotia;

import java.nio.ByteBuffer;

/** DER tag and length steps on a ByteBuffer. */
class TlvIo {
    /** Arguments: buffer, expected byte, context, key. */
    static void expect(Object[] args) throws LookupException {
        ByteBuffer buffer = (ByteBuffer) args[0];
        int expected = (Integer) args[1];
        // Masking gives the unsigned byte, 0..255, so 0xA0 compares as 160 rather than -96.
        int actual = buffer.get() & 0xff;
        if (actual != expected) {
            failWith(new Object[] {buffer, args[3], args[2] + ": expected " + expected + ", found " + actual});
        }
    }

    /** Arguments: key, buffer. */
    static int readLength(Object[] args) throws LookupException {
        ByteBuffer buffer = (ByteBuffer) args[1];
        int first = buffer.get() & 0xff;
        // Short form: a first byte below 0x80 is the length itself, e.g. 0x05 means 5.
        if (first < 0x80) {
            return first;
        }
        // Long form: the low 7 bits count the length bytes that follow, e.g. 0x82 0x01 0x00 means
        // 256.
        int count = first & 0x7f;
        // Zero, the indefinite form, and more than four length bytes are refused.
        if (count == 0 || count > 4) {
            failWith(new Object[] {buffer, args[0], "invalid length: " + first});
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            // Big-endian: each new byte moves the earlier ones up eight bits.
            length = length << 8 | buffer.get() & 0xff;
        }
        return length;
    }

    /** Arguments: buffer, key, salt, context; gives the number of a context-specific constructed tag. */
    static int readTag(Object[] args) throws LookupException {
        ByteBuffer buffer = (ByteBuffer) args[0];
        int tag = buffer.get() & 0xff;
        // Top three bits 101 mean context-specific and constructed, e.g. 0xA3 passes and gives 3.
        if ((tag & 0xe0) != 0xa0) {
            failWith(new Object[] {buffer, args[1], args[3] + ": unexpected tag " + tag});
        }
        return tag & 0x1f;
    }

    /** Arguments: buffer, key, expected length, context. */
    static void writeField(Object[] args) throws LookupException {
        ByteBuffer buffer = (ByteBuffer) args[0];
        int expected = (Integer) args[2];
        // Only the length bytes are consumed; the content is left for the caller.
        int length = readLength(new Object[] {args[1], buffer});
        if (length != expected) {
            failWith(new Object[] {buffer, args[1], args[3] + ": expected length " + expected + ", found " + length});
        }
    }

    /** Arguments: buffer, key, message. */
    static void failWith(Object[] args) throws LookupException {
        // Only the message is used; the buffer and the key are not.
        throw new LookupException((String) args[2]);
    }

    /** Arguments: length, key. */
    static byte[] encodeLength(Object[] args) {
        int length = (Integer) args[0];
        // Mirrors readLength: a length below 0x80 is one byte, e.g. 100 gives {0x64}.
        if (length < 0x80) {
            return new byte[] {(byte) length};
        }
        // Fewest bytes that hold the length, e.g. 300 needs 2 and gives 0x82 0x01 0x2C.
        int count = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
        byte[] out = new byte[count + 1];
        out[0] = (byte) (0x80 | count);
        // Fills from the last byte backwards, lowest eight bits first.
        for (int i = count; i > 0; i--, length >>>= 8) {
            out[i] = (byte) length;
        }
        return out;
    }
}
