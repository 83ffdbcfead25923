package Brinotia;

/** Checks a context argument. Arguments: key, context, name of the context. */
final class ContextGuard {
    private ContextGuard() {
    }

    static void check(Object[] args) {
        if (args[1] == null) {
            throw new IllegalArgumentException(args[2] + " may not be null");
        }
    }
}
