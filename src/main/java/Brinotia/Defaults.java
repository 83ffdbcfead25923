package Brinotia;

/** Default values for sessions. */
final class Defaults {
    private Defaults() {
    }

    /** Parses the element at the range (args: key, block, range). */
    static final BandFactory factory = args -> Builder.INSTANCE.build(new Object[] { args[1], args[2], args[0] });

    /**
     * Each call returns a new session context; the arguments are ignored.
     */
    static SessionContext forArgs(Object[] args) {
        return new SessionContext();
    }
}
