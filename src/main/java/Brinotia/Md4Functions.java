package Brinotia;

/**
 * The MD4 round functions (RFC 1320), rotation and little-endian output.
 */
final class Md4Functions {
    private Md4Functions() {
    }

    /** Round 1: x ? y : z, bit by bit. args: x, y, z. */
    static int f(Object[] args) {
        int x = (Integer) args[0];
        int y = (Integer) args[1];
        int z = (Integer) args[2];
        // Each bit of x picks from y (1) or z (0): x=1100, y=1010, z=0110 gives 1010.
        return (x & y) | (~x & z);
    }

    /** Round 2: the majority of x, y, z, bit by bit. */
    static int g(Object[] args) {
        int x = (Integer) args[0];
        int y = (Integer) args[1];
        int z = (Integer) args[2];
        return (x & y) | (x & z) | (y & z);
    }

    /** Round 3: x xor y xor z. */
    static int h(Object[] args) {
        int x = (Integer) args[0];
        int y = (Integer) args[1];
        int z = (Integer) args[2];
        return x ^ y ^ z;
    }

    /** args: value, shift. */
    static int rotateLeft(Object[] args) {
        int value = (Integer) args[0];
        int shift = (Integer) args[1];
        // Java uses only the low five bits of a shift count, so a shift of 0 or 32 returns the
        // value unchanged.
        return (value << shift) | (value >>> (32 - shift));
    }

    /** args: buffer, value, offset. Writes the value low byte first. */
    static void writeIntLE(Object[] args) {
        byte[] buffer = (byte[]) args[0];
        int value = (Integer) args[1];
        int offset = (Integer) args[2];
        // Low byte first, so 0x12345678 is written as 78 56 34 12. offset+3 must lie inside the
        // buffer, or ArrayIndexOutOfBoundsException is thrown.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
        buffer[offset + 2] = (byte) (value >>> 16);
        buffer[offset + 3] = (byte) (value >>> 24);
    }
}
