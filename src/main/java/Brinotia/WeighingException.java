package Brinotia;

/** Thrown when a key cannot be weighed, e.g. the port of an unknown scheme. */
public class WeighingException extends Exception {
    /**
     * Fixed serial version; keep it while the serialized form stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public WeighingException(String message) {
        super(message);
    }
}
