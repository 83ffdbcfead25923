package Brinotia;

/**
 * Thrown when a cookie is malformed or fails validation.
 */
public class CookieParseException extends ProtocolException {
    private static final long serialVersionUID = 1L;

    /**
     * Message only; no cause is attached.
     */
    public CookieParseException(String message) {
        super(message);
    }
}
