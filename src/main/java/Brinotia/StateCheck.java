package Brinotia;

/** State flag read by {@link WrappedException}; active, so no counter is bumped. */
final class StateCheck {
    /**
     * Starts true, and nothing in this class changes it.
     */
    private static boolean active = true;

    private StateCheck() {
    }

    static boolean isActive() {
        return active;
    }
}
