package Brinotia;

import java.util.Collection;

/** Argument and state checks; each takes a key, the value and the message. */
public final class Checks {

    private Checks() {
    }

    /** The checks are in force. */
    public static int state() {
        return 0;
    }

    public static Object requireNonNull(Object[] args) {
        // The key must be a Long: an Integer throws ClassCastException and null throws
        // NullPointerException.
        long key = (Long) args[0];
        Object value = args[1];
        String message = (String) args[2];
        if (value == null) {
            // Null fails with IllegalArgumentException, not NullPointerException.
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static Object notNull(Object[] args) {
        return requireNonNull(args);
    }

    public static Object checkNotNull(Object[] args) {
        return requireNonNull(args);
    }

    public static Collection requireNonEmptyCollection(Object[] args) {
        Collection collection = (Collection) requireNonNull(args);
        if (collection.isEmpty()) {
            // An empty collection fails with the same message as a null one.
            throw new IllegalArgumentException((String) args[2]);
        }
        return collection;
    }

    public static int requireNonNegativeInt(Object[] args) {
        // Argument order differs here: value, key, message; validateInt uses this same order.
        int value = (Integer) args[0];
        long key = (Long) args[1];
        String message = (String) args[2];
        if (value < 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static void checkState(Object[] args) {
        boolean condition = (Boolean) args[0];
        long key = (Long) args[1];
        String message = (String) args[2];
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** The value must be a string that is not blank. */
    public static String validateString(Object[] args) {
        String value = (String) args[0];
        String message = (String) args[1];
        long key = (Long) args[2];
        // Order here is value, message, key; whitespace-only text fails like null.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static int validateInt(Object[] args) {
        return requireNonNegativeInt(args);
    }

    /** The value must be a string, blank or not. */
    public static String validateText(Object[] args) {
        // Arguments follow requireNonNull: key, value, message; a non-String value throws
        // ClassCastException.
        return (String) requireNonNull(args);
    }
}
