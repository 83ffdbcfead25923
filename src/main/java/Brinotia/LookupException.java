package Brinotia;

/** Thrown when a lookup fails. */
public class LookupException extends Exception {
    public LookupException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is kept.
     */
    public LookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
