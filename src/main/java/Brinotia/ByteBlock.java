package Brinotia;

/**
 * A growable block of characters, created with its key, tag and initial capacity.
 */
public class ByteBlock {
    private final StringBuilder text;

    public ByteBlock(long key, byte tag, int capacity) {
        // A negative capacity becomes 0 instead of making StringBuilder throw. The key and tag are
        // not stored.
        this.text = new StringBuilder(Math.max(capacity, 0));
    }

    /** Appends args[1] as text (args[0] is the key). */
    public void append(Object[] args) {
        // A null argument appends the text "null".
        text.append(args[1]);
    }

    /** Appends the bytes args[0] from offset args[1], args[3] of them, as chars (args[2] is the key). */
    public void appendBytes(Object[] args) {
        byte[] bytes = (byte[]) args[0];
        int offset = (Integer) args[1];
        int count = (Integer) args[3];
        // Reads bytes offset to offset+count-1. An index out of range throws after the earlier
        // bytes have already been appended.
        for (int i = offset; i < offset + count; i++) {
            // Each byte becomes the char of the same value, 0 to 255. The mask stops negative
            // bytes from sign-extending, so byte -61 becomes char 195.
            text.append((char) (bytes[i] & 0xff));
        }
    }

    /** Appends the char whose code is args[0] (args[1] is the key). */
    public void appendCharacter(Object[] args) {
        // The cast keeps only the low 16 bits, so codes above 0xFFFF do not become surrogate
        // pairs.
        text.append((char) ((Integer) args[0]).intValue());
    }

    /** Writes args[1] as text (args[0] is the key). */
    public void write(Object[] args) {
        text.append(args[1]);
    }

    public void clear(Object[] args) {
        text.setLength(0);
    }

    public int length() {
        return text.length();
    }

    public char[] toChars(Object[] args) {
        // Returns a copy; writing to the array does not change the block.
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        return chars;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
