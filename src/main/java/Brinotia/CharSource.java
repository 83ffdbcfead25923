package Brinotia;

/** A growable character buffer written field by field. */
public class CharSource {
    private final long key;
    private final byte tag;
    private final StringBuilder text;

    public CharSource(long key, byte tag, int capacity) {
        this.key = key;
        this.tag = tag;
        this.text = new StringBuilder(capacity);
    }

    /** args: expected size, key. Makes room for the given number of characters. */
    public void writeHeader(Object[] args) {
        // Grows capacity to length plus the size; a smaller or negative size changes nothing.
        text.ensureCapacity(text.length() + (Integer) args[0]);
    }

    /** args: key, text. */
    public void writeString(Object[] args) {
        text.append((String) args[1]);
    }

    /** args: character, key. */
    public void writeChar(Object[] args) {
        // Narrowing keeps the low 16 bits, so 0x10041 gives 'A'.
        text.append((char) (int) (Integer) args[0]);
    }

    /** Empties the buffer. */
    public void flush(Object[] args) {
        // Keeps the capacity, so the buffer can be refilled without growing.
        text.setLength(0);
    }

    public int length(Object[] args) {
        return text.length();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
