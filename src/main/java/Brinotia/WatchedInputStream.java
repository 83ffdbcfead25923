package Brinotia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through and tells its watcher when the end of the stream is reached (check),
 * when the stream is closed (verify) and when it is aborted (validate). A watcher answering true
 * leaves closing the wrapped stream to this stream.
 */
class WatchedInputStream extends InputStream {
    /**
     * Not final: set to null once the wrapped stream is released by end of stream, close or abort.
     */
    private InputStream in;
    private final BooleanChecker watcher;
    private final long key;
    /**
     * Set by close and abort but not at end of stream. Once set, reads throw.
     */
    private boolean closed;

    WatchedInputStream(long key, InputStream in, BooleanChecker watcher) {
        // A null source is refused. A null watcher means the wrapped stream is always closed here.
        if (in == null) {
            throw new IllegalArgumentException("in");
        }
        this.key = key;
        this.in = in;
        this.watcher = watcher;
    }

    private boolean isReadAllowed() throws IOException {
        if (closed) {
            throw new IOException("Attempted read on closed stream.");
        }
        // After end of stream `in` is null, so reads return -1 without touching the source.
        return in != null;
    }

    @Override
    public int read() throws IOException {
        int b = -1;
        if (isReadAllowed()) {
            try {
                b = in.read();
                if (b == -1) {
                    eofDetected();
                }
            } catch (IOException e) {
                // Aborts before rethrowing, so the watcher hears of the failure and the stream is
                // released.
                abort();
                throw e;
            }
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = -1;
        if (isReadAllowed()) {
            try {
                n = in.read(b, off, len);
                if (n == -1) {
                    eofDetected();
                }
            } catch (IOException e) {
                abort();
                throw e;
            }
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        // Gives 0 once the wrapped stream is released, and throws after close or abort.
        return isReadAllowed() ? in.available() : 0;
    }

    @Override
    public void close() throws IOException {
        // Marked closed first, so reads fail even if closing the wrapped stream throws.
        closed = true;
        if (in != null) {
            try {
                // A false answer leaves the wrapped stream open. The finally drops it either way,
                // so this runs once.
                if (watcher == null || watcher.verify(new Object[]{key, in})) {
                    in.close();
                }
            } finally {
                in = null;
            }
        }
    }

    /** Stops reading and tells the watcher, which can then drop the connection. */
    public void abort() throws IOException {
        closed = true;
        if (in != null) {
            try {
                // validate takes the stream first, then the key, unlike check and verify.
                if (watcher == null || watcher.validate(new Object[]{in, key})) {
                    in.close();
                }
            } finally {
                in = null;
            }
        }
    }

    /**
     * Does not mark the stream closed, so later reads return -1 instead of throwing.
     */
    private void eofDetected() throws IOException {
        if (in != null) {
            try {
                if (watcher == null || watcher.check(new Object[]{key, in})) {
                    in.close();
                }
            } finally {
                in = null;
            }
        }
    }
}
