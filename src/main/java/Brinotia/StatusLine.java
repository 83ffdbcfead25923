package Brinotia;

/**
 * The status of a response: its code and the response it belongs to.
 */
public interface StatusLine {
    int getStatusCode(Object[] args);

    Response getResponse(Object[] args);

    /** Same as getStatusCode. */
    default int code(Object[] args) {
        // Only delegates, so overriding getStatusCode also changes code().
        return getStatusCode(args);
    }
}
