package Brinotia;

/** Flag holder: when enabled, decoders hand their input back unchanged. */
final class InlineGuard {
    private static final boolean ENABLED = false;

    private InlineGuard() {
    }

    static boolean isEnabled() {
        return ENABLED;
    }
}
