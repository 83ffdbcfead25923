package Brinotia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds content that can be opened as a stream and copied to an output stream.
 */
public interface ContextHolder extends ByteSource {
    /** args[0]: key. */
    InputStream openStream(Object[] args) throws IOException;

    /** args[0]: key. Whether the content can be opened more than once. */
    boolean isReady(Object[] args);

    /** args[0]: the OutputStream, args[1]: key. */
    default void copyTo(Object[] args) throws IOException {
        OutputStream out = (OutputStream) args[0];
        // Only the key (args[1]) is passed to openStream. Try-with-resources closes the input
        // stream but leaves out open for the caller.
        try (InputStream in = openStream(new Object[] { args[1] })) {
            in.transferTo(out);
        }
    }

    /** args[0]: the OutputStream, args[1]: key. */
    default void writeCompressed(Object[] args) throws IOException {
        // Writes the content exactly as copyTo does; nothing is compressed here.
        copyTo(args);
    }

    /** args[0]: key. The content's descriptor, if it has one. */
    default ConstantInfo resolveTarget(Object[] args) {
        return null;
    }

    /** args[0]: key. When the content expires, or -1 if it does not. */
    default long getExpiry(Object[] args) {
        return -1L;
    }

    /** args[0]: key. Whether the content can still be used. */
    default boolean isValid(Object[] args) {
        return true;
    }

    /** args[0]: key. The content's length, or -1 if unknown. */
    default long getSize(Object[] args) {
        return -1L;
    }

    @Override
    default InputStream getStream(Object[] args) throws IOException {
        // The args are passed straight through, so args[0] must be the key.
        return openStream(args);
    }

    @Override
    default void writeTo(Object[] args) throws IOException {
        copyTo(args);
    }

    @Override
    default boolean isStreaming(Object[] args) {
        // Content that can be opened only once counts as streaming.
        return !isReady(args);
    }
}
