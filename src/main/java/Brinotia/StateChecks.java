package Brinotia;

public final class StateChecks {
    private StateChecks() {
    }

    /** Arguments: condition, key, message. Throws when the condition is false. */
    public static void checkState(Object[] args) {
        // args[0] must be a Boolean; a null throws NullPointerException before the check.
        if (!((Boolean) args[0]).booleanValue()) {
            // The message comes from args[2]; the key in args[1] is skipped.
            throw new IllegalStateException((String) args[2]);
        }
    }
}
