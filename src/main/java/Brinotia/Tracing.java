package Brinotia;

public final class Tracing {
    private Tracing() {
    }

    /** Arguments: key, value, name. Rejects a null value. */
    public static void record(Object[] args) {
        // Only args[1] is checked; args[2] becomes the exception message.
        if (args[1] == null) {
            throw new IllegalArgumentException((String) args[2]);
        }
    }
}
