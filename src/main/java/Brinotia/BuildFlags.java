package Brinotia;

/**
 * Build-time switch read by the text helpers; a non-zero state enables their normal paths.
 */
final class BuildFlags {
    /**
     * Starts at 1 and nothing here changes it, so the normal paths stay enabled.
     */
    private static int state = 1;

    private BuildFlags() {
    }

    static int state() {
        return state;
    }
}
