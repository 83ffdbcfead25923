package Brinotia;

/** Thrown when an SSL context cannot be set up. */
public class SslSetupException extends Exception {
    /**
     * A fixed value, so serialized forms keep matching this class.
     */
    private static final long serialVersionUID = 1L;

    public SslSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
