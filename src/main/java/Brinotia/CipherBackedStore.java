package Brinotia;

/**
 * Switch for the keyed stores and lists: enabled unless turned off.
 */
final class CipherBackedStore {
    /**
     * isDisabled is always the negation of isEnabled.
     */
    private static boolean enabled = true;

    private CipherBackedStore() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    static boolean isDisabled() {
        return !enabled;
    }
}
