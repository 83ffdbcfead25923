package Brinotia;

/**
 * Debug switches; the primary switch is on and the secondary one off in normal runs.
 */
final class DebugFlags {
    /**
     * Nothing here changes either value.
     */
    private static int primary = 1;
    private static int secondary = 0;

    private DebugFlags() {
    }

    static int primary() {
        return primary;
    }

    static int secondary() {
        return secondary;
    }
}
