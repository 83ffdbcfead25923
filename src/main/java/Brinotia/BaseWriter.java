package Brinotia;

import java.io.IOException;

/**
 * Writes items through a {@link Resolver} into a {@link CharSource} and updates a {@link Binding}.
 */
public abstract class BaseWriter<T> {
    protected final Binding binding;
    protected final Resolver resolver;
    protected final CharSource source;

    protected BaseWriter(Binding binding, long key, short tag, Resolver resolver) {
        this.binding = binding;
        this.resolver = resolver;
        // Each writer gets its own source with an initial capacity of 64. The tag is cast to a
        // byte, keeping only its low 8 bits.
        this.source = new CharSource(key, (byte) tag, 64);
    }

    protected abstract void writeItem(Object[] args) throws IOException;
}
