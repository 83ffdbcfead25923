package Brinotia;

/** Control token read by the codec loops; none is set, so they run to the end. */
final class ControlToken {
    /**
     * Never assigned here, so current returns null.
     */
    private static String token;

    private ControlToken() {
    }

    static String current() {
        return token;
    }
}
