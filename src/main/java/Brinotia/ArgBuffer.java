package Brinotia;

/**
 * Raised when an argument buffer cannot be used; also holds the shared buffer flags
 * read by its callers.
 */
public class ArgBuffer extends java.io.IOException {
    private static final long serialVersionUID = 1L;

    private static boolean flag = true;
    private static boolean enabled = true;

    public ArgBuffer(String message) {
        super(message);
    }

    /**
     * Fixed results: isActive is always false, while isFlagged and isEmpty are always true.
     */
    public static boolean isActive() {
        return false;
    }

    public static boolean isFlagged() {
        return true;
    }

    public static boolean isEmpty() {
        return true;
    }

    public static boolean getFlag() {
        return flag;
    }

    /**
     * setFlag and writeFlag write the same field that getFlag and readFlag read.
     */
    public static void setFlag(boolean value) {
        flag = value;
    }

    public static boolean readFlag() {
        return flag;
    }

    public static void writeFlag(boolean value) {
        flag = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Only this changes isEnabled, which starts true.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
