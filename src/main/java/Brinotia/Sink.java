package Brinotia;

import java.io.IOException;

/**
 * Writes content to the output stream given as the first argument.
 */
public interface Sink {
    /**
     * Implementations write to args[0]; other slots depend on the implementation.
     */
    void writeTo(Object[] args) throws IOException;
}
