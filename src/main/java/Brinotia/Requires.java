package Brinotia;

public class Requires {
    /** Arguments: key, value, name. */
    public static Object requireNonNull(Object[] args) {
        if (args[1] == null) {
            throw new IllegalArgumentException(args[2] + " may not be null");
        }
        return args[1];
    }
}
