package Brinotia;

/** Thrown when something cannot be decoded or resolved. */
public class DecodeException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances and false until set. flag() and getFlag() read the same value.
     */
    private static boolean flag;

    public DecodeException(String message) {
        super(message);
    }

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    /** No decoding is left pending. */
    public static boolean isPending() {
        // Always false, whatever the flag holds.
        return false;
    }

    public static boolean flag() {
        return flag;
    }

    public static boolean getFlag() {
        return flag;
    }

    public static void setFlag(boolean value) {
        flag = value;
    }
}
