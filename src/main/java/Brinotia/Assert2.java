package Brinotia;

public class Assert2 {
    /** args: key, value, name; returns the value. */
    public static Object checkKey(Object[] args) {
        // The same check and return value as ArgChecks.checkNotNull.
        return ArgChecks.checkNotNull(args);
    }
}
