package Brinotia;

public class ProcessingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public ProcessingException(String message) {
        super(message);
    }
}
