package Brinotia;

/** Thrown when a handler cannot process its target. */
public class HandlerException extends Exception {
    private static final long serialVersionUID = 1L;

    public HandlerException(String message) {
        super(message);
    }

    public HandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
