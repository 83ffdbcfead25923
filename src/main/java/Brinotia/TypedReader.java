package Brinotia;

import java.io.IOException;

import Brinotia.exceptions.ReadException;

/**
 * Reads values of one type from a {@link ByteSource}, directly or from the source a {@link Context2} holds.
 */
public abstract class TypedReader<T> {
    /** args: source, key. */
    public abstract Object readValueWithContext(Object[] args) throws IOException;

    /** args: context, key. Reads from the context's source. */
    public Object readValue(Object[] args) throws ReadException, IOException {
        Context2 context = (Context2) args[0];
        long key = (Long) args[1];
        // getSource takes no arguments, so an empty array is passed.
        ByteSource source = context.getSource(new Object[0]);
        // A missing source is reported as ReadException, so subclasses never receive null.
        if (source == null) {
            throw new ReadException("the context holds no source to read from");
        }
        // The order flips: readValueWithContext takes the source first, then the key.
        return readValueWithContext(new Object[] { source, key });
    }
}
