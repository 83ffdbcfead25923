package Brinotia;

public class Guards {
    private static Guard[] guards;

    public static Guard[] current() {
        return guards;
    }

    /** args: key, value, name; returns the value. */
    public static Object notNull(Object[] args) {
        if (args[1] == null) {
            throw new IllegalArgumentException(args[2] + " may not be null");
        }
        return args[1];
    }
}
