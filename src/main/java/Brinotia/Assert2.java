package Brinotia;

public class Assert2 {
    /** args: key, value, name; returns the value. */
    public static Object checkKey(Object[] args) {
        if (args[1] == null) {
            throw new IllegalArgumentException(args[2] + " may not be null");
        }
        return args[1];
    }
}
