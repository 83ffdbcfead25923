package Brinotia;

import java.io.IOException;

/**
 * Thrown when a stream ends before the expected length was read.
 */
public class OffsetOutOfRangeException extends IOException {
    /**
     * A fixed serial version keeps serialized forms compatible across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public OffsetOutOfRangeException(String message) {
        super(message);
    }
}
