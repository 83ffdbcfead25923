package Brinotia;

/**
 * Supplies the current token; a non-null token enables the full comparison paths.
 */
final class TokenSource {
    /**
     * Private and never reassigned, so value() always returns this non-null string.
     */
    private static String value = "";

    private TokenSource() {
    }

    static String value() {
        return value;
    }
}
