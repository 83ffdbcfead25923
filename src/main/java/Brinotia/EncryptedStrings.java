package Brinotia;

/**
 * Seed helper (the KeyDerivation factories, decryptString among them) and the argument
 * checks of its callers. A non-zero mode turns the checks on.
 */
class EncryptedStrings extends KeyDerivation {
    /**
     * Starts non-zero, so requirePositiveInt checks by default; nothing here changes the mode.
     */
    private static int mode = 21;

    EncryptedStrings(long base) {
        super(base);
    }

    static KeyDerivation decryptString(long first, long second, Object salt) {
        return combine(first, second, salt);
    }

    public static int getMode() {
        return mode;
    }

    public static int probeMode() {
        // Returns 26 only when the mode is 0, and 0 otherwise.
        return getMode() == 0 ? 26 : 0;
    }

    public static int isEnabled() {
        return getMode();
    }

    /** args: key, value, message. */
    public static Object requireNonNull(Object[] args) {
        if (args[1] == null) {
            throw new IllegalArgumentException((String) args[2]);
        }
        return args[1];
    }

    /** args: key, value, message. */
    public static Object notNull(Object[] args) {
        return requireNonNull(args);
    }

    /** args: key, value, message. */
    public static int requirePositiveInt(Object[] args) {
        // A null value fails with NullPointerException, a non-Integer with ClassCastException.
        int value = (Integer) args[1];
        // With mode 0, zero and negative values pass through.
        if (getMode() != 0 && value <= 0) {
            throw new IllegalArgumentException((String) args[2]);
        }
        return value;
    }

    /** args: value, key, message. */
    public static int requireNonNegativeInt(Object[] args) {
        // Unlike the other checks, the value comes first and the key second; the message is still
        // third.
        int value = (Integer) args[0];
        if (value < 0) {
            throw new IllegalArgumentException((String) args[2]);
        }
        return value;
    }
}
