package Brinotia;

public class Requires {
    /** Arguments: key, value, name. */
    public static Object requireNonNull(Object[] args) {
        // Delegates wholly to ArgChecks.checkNotNull with the same arguments.
        return ArgChecks.checkNotNull(args);
    }
}
