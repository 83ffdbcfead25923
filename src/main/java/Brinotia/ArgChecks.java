package Brinotia;

public class ArgChecks {
    /** args: key, value, name; returns the value. */
    public static Object checkNotNull(Object[] args) {
        // Only null is refused. args[2] names the value in the message, so "port" gives "port may
        // not be null".
        if (args[1] == null) {
            throw new IllegalArgumentException(args[2] + " may not be null");
        }
        return args[1];
    }
}
