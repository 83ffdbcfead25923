package Brinotia;

/**
 * A request that carries content; otherwise like {@link LazyEndpoint}.
 */
public class AlternateEndpoint extends LazyEndpoint {
    public AlternateEndpoint(Cursor2 cursor, long key) {
        super(key, cursor);
    }

    public AlternateEndpoint(int high, String name, String value, char middle, char low) {
        // Packs the parts into one key: high in bits 32-63, middle in 16-31, low in 0-15. For
        // example, 1, 2 and 3 give 0x100020003.
        super(((long) high << 32) | ((long) middle << 16) | low, name, value);
    }
}
