package Brinotia;

public class InternalErrorRemovalFilter {
    /** args: key, value, name; returns the value. */
    public static Object unwrap(Object[] args) {
        if (args[1] == null) {
            throw new IllegalArgumentException(args[2] + " may not be null");
        }
        return args[1];
    }
}
