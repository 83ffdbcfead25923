package Brinotia.client;

import java.io.IOException;

/** Thrown when a request breaks the protocol. */
public class RequestException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * No message and no cause; both stay null.
     */
    public RequestException() {
    }

    public RequestException(String message) {
        super(message);
    }

    /**
     * Keeps the cause for getCause and for stack traces.
     */
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
