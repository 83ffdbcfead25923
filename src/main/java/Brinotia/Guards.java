package Brinotia;

public class Guards {
    private static Guard[] guards;

    public static Guard[] current() {
        return guards;
    }

    /** args: key, value, name; returns the value. */
    public static Object notNull(Object[] args) {
        return ArgChecks.checkNotNull(args);
    }
}
