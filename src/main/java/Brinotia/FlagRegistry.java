package Brinotia;

/**
 * Holds the state flags set for the running stream; none are set in normal runs.
 */
final class FlagRegistry {
    private static StateFlag[] current = null;

    private FlagRegistry() {
    }

    static StateFlag[] current() {
        return current;
    }
}
