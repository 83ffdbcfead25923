package Brinotia;

/**
 * Flow guard: no override token is set in normal runs, while the guard's list is present.
 */
final class FlowGuard {
    private static String token = null;
    private static final String[] current = new String[0];

    private FlowGuard() {
    }

    static String token() {
        return token;
    }

    static String[] current() {
        return current;
    }

    static boolean isActive() {
        return token != null;
    }
}
