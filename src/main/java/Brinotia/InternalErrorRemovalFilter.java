package Brinotia;

public class InternalErrorRemovalFilter {
    /** args: key, value, name; returns the value. */
    public static Object unwrap(Object[] args) {
        return ArgChecks.checkNotNull(args);
    }
}
