package Brinotia;

import java.io.IOException;

/**
 * A source of bytes that can be opened as a stream or written to an output stream.
 */
interface ByteSource {
    /** args[0]: key. */
    java.io.InputStream getStream(Object[] args) throws IOException;

    /** args[0]: the OutputStream, args[1]: key. */
    void writeTo(Object[] args) throws IOException;

    /** args[0]: key. */
    boolean isStreaming(Object[] args);
}
