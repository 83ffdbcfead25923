package Brinotia;

/**
 * Control switches read by the stream wrappers and matchers. The primary switch is on and the
 * secondary one off in normal runs.
 */
final class ControlFlags {
    /**
     * value, current and alternate all read primary; selectFlag and charFlag read secondary.
     * Nothing here changes either value.
     */
    private static int primary = 1;
    private static int secondary = 0;

    private ControlFlags() {
    }

    static int value() {
        return primary;
    }

    static int primary() {
        return primary;
    }

    static int secondary() {
        return secondary;
    }

    static int current() {
        return primary;
    }

    static int alternate() {
        return primary;
    }

    static int selectFlag() {
        return secondary;
    }

    static int charFlag() {
        return secondary;
    }
}
