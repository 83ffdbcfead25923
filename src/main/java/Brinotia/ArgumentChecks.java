package Brinotia;

/** Argument checks taking the key, the value and the message. */
public final class ArgumentChecks {

    private ArgumentChecks() {
    }

    public static Object requireNonNull(Object[] args) {
        long key = (Long) args[0];
        Object value = args[1];
        String message = (String) args[2];
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static void check(Object[] args) {
        requireNonNull(args);
    }
}
