package Brinotia.exceptions;

/** Thrown when a value cannot be read. */
public class ReadException extends Exception {
    /**
     * Checked: readValue declares it, so callers must catch it or pass it on.
     */
    public ReadException(String message) {
        super(message);
    }
}
