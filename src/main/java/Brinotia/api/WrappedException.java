package Brinotia.api;

import java.io.IOException;

public class WrappedException extends IOException {
    /**
     * The message comes from the cause: its toString, or null when the cause is null.
     */
    public WrappedException(Throwable cause) {
        super(cause);
    }
}
