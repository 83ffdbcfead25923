package Brinotia;

/** Checks a context argument. Arguments: key, context, name of the context. */
final class ContextGuard {
    private ContextGuard() {
    }

    /**
     * The whole argument array goes to the check, not one element of it.
     */
    static void check(Object[] args) {
        ArgChecks.checkNotNull(args);
    }
}
