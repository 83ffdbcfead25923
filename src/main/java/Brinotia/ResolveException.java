package Brinotia;

public class ResolveException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked and message-only; no constructor takes a cause.
     */
    public ResolveException(String message) {
        super(message);
    }
}
