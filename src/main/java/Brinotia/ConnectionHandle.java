package Brinotia;

import java.io.Closeable;
import java.io.IOException;

/**
 * The connection behind a stream: it is released when the stream is used up, aborted on failure
 * and closed at the end.
 */
interface ConnectionHandle extends Closeable {
    /**
     * Each may throw IOException; the stream still closes the handle at the end.
     */
    void release(Object[] args) throws IOException;

    void abort(Object[] args) throws IOException;

    boolean isDone(Object[] args);
}
