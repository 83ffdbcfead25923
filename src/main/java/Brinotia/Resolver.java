/*
 * Declares how to resolve a ManagedResource and create CharSource values for queries, batches,
 * updates and cursors; execute throws UnsupportedOperationException unless an implementer
 * overrides it.
 */
package Brinotia;

import java.io.IOException;

public interface Resolver {
    ManagedResource resolve(Object[] args) throws IOException, ArgBuffer;

    default ManagedResource execute(Object[] args) throws IOException, DecodeException {
        throw new UnsupportedOperationException();
    }

    CharSource createQuery(Object[] args);

    CharSource createBatch(Object[] args);

    CharSource createUpdate(Object[] args);

    CharSource createCursor(Object[] args);
}
