package Brinotia;

/**
 * A named value (a cookie) as the filters, stores and comparators see it.
 */
interface Event {
    String getName(Object[] args);

    String getValue(Object[] args);

    /** The version. */
    int size(Object[] args);

    /** args[0]: key, args[1]: the Date to test against. */
    boolean isExpired(Object[] args);

    /** The levels (ports) the value is limited to, or null. */
    int[] getLevels(Object[] args);
    /** The path, or null. */
    String getScope(Object[] args);
    /** The domain, or null. */
    String getOrigin(Object[] args);

    /** The value. */
    default String getText(Object[] args) {
        return getValue(args);
    }

    /** The version. */
    default int getLength(Object[] args) {
        return size(args);
    }

    /** The version. */
    default int getPriority(Object[] args) {
        return size(args);
    }

    /** The domain. */
    default String getOffset(Object[] args) {
        return getOrigin(args);
    }

    /** The path. */
    default String getSource(Object[] args) {
        return getScope(args);
    }

    /** The expiry date, or null when it has none. */
    default java.util.Date getCode(Object[] args) {
        return null;
    }
}
