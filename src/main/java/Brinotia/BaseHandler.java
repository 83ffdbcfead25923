package Brinotia;

public abstract class BaseHandler {
    /**
     * The array is stored and returned without copying, so changes by the caller show through.
     */
    private static int[] table;

    public static int[] getTable() {
        return table;
    }

    public static void setState(int[] state) {
        table = state;
    }

    /** Applies the attribute text (the two names are one step). */
    public void parse(Object[] args) throws CacheException {
        // parse and applyExpiry call each other. A subclass must override one, or the call
        // recurses until StackOverflowError.
        applyExpiry(args);
    }

    public void applyExpiry(Object[] args) throws CacheException {
        parse(args);
    }

    /** The attribute's name (the two names are one). */
    public String getDescription(Object[] args) {
        // getDescription and getLabel work the same way: override at least one.
        return getLabel(args);
    }

    public String getLabel(Object[] args) {
        return getDescription(args);
    }
}
