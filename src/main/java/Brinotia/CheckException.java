package Brinotia;

/**
 * Thrown when a value can't be parsed.
 */
public class CheckException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so parse failures need no throws clause on the way up.
     */
    public CheckException(String message) {
        super(message);
    }
}
