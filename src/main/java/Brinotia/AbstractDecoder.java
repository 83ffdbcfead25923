package Brinotia;

import java.io.IOException;

/**
 * Reads records of type T from a byte source; subclasses parse one record.
 */
public abstract class AbstractDecoder<T> {
    protected final ByteSource2 source;
    protected final ExecutionSource executionSource;
    protected final Channel2 channel;

    /**
     * The key is not stored.
     */
    protected AbstractDecoder(ByteSource2 source, ExecutionSource executionSource, Channel2 channel, long key) {
        this.source = source;
        this.executionSource = executionSource;
        this.channel = channel;
    }

    /**
     * Returns one parsed record read from source; the layout of args is set by the subclass.
     */
    protected abstract T readRecord(Object[] args) throws IOException, DecodeException, ProcessingException;
}
