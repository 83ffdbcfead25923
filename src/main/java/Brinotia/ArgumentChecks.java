package Brinotia;

/** Argument checks taking the key, the value and the message; the same checks as {@link Checks}. */
public final class ArgumentChecks {

    private ArgumentChecks() {
    }

    public static Object requireNonNull(Object[] args) {
        return Checks.requireNonNull(args);
    }

    public static void check(Object[] args) {
        // The returned value is dropped; this only throws on null.
        Checks.requireNonNull(args);
    }
}
