package Brinotia;

/**
 * Flow switches; no override flags are present in normal runs.
 */
final class FlowFlags {
    private static int[] current = null;

    private FlowFlags() {
    }

    static int[] current() {
        return current;
    }

    static int alternate() {
        return 1;
    }
}
