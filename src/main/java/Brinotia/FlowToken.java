package Brinotia;

/**
 * Flag holder: the current flow token.
 */
public final class FlowToken {
    private static String token;

    private FlowToken() {
    }

    public static String get() {
        return token;
    }

    public static void set(String value) {
        token = value;
    }
}
