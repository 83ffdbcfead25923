package Brinotia;

import java.io.Closeable;
import java.io.IOException;

/**
 * Base of a connection over a socket: holds the input and output bound by
 * {@link #initialize(Object[])}.
 */
public abstract class AbstractCentrifugeRun implements Closeable {
    protected ByteSource2 input;
    protected Binding output;
    protected Context2 context;

    /**
     * The key is not stored.
     */
    protected AbstractCentrifugeRun(long key) {
    }

    protected abstract void ensureReady(Object[] args);

    /** Arguments: input, key, output, context. */
    protected void initialize(Object[] args) {
        // args[1], the key, is not kept. The three fields stay null until this runs.
        this.input = (ByteSource2) args[0];
        this.output = (Binding) args[2];
        this.context = (Context2) args[3];
    }

    protected abstract void closeSocket(Object[] args) throws IOException;

    /** Ends the connection. Argument: key. */
    public void shutdown(Object[] args) throws IOException {
        // Shutdown is exactly closeSocket; the layout of args is up to the subclass.
        closeSocket(args);
    }
}
