package Brinotia;

/**
 * Supplies the current state marker; a non-null marker enables the full equality check.
 */
final class StateMarker {
    /**
     * Private and never reassigned, so current() always returns this non-null string.
     */
    private static String current = "";

    private StateMarker() {
    }

    static String current() {
        return current;
    }
}
