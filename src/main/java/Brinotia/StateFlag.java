package Brinotia;

/**
 * A state flag; the last one set is kept.
 */
final class StateFlag {
    /**
     * Static, so every caller shares one flag; each set replaces the previous one.
     */
    private static StateFlag current;

    static StateFlag get() {
        return current;
    }

    static void set(StateFlag flag) {
        current = flag;
    }
}
