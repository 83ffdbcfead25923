package Brinotia;

public final class Diagnostics {
    private Diagnostics() {
    }

    /** Arguments: key, value, name. Rejects a null value. */
    public static void log(Object[] args) {
        // Only null is rejected, and args[2] becomes the exception message.
        if (args[1] == null) {
            throw new IllegalArgumentException((String) args[2]);
        }
    }
}
