package Brinotia;

/**
 * Flag holder: the markers of the current stack (none).
 */
public final class StackUtil {
    private static final DecodeException[] NONE = new DecodeException[0];

    private StackUtil() {
    }

    public static DecodeException[] snapshot() {
        // Returns one shared array every time; having zero length, it holds nothing that could
        // change.
        return NONE;
    }
}
