/*
 * A Closeable Context2 whose getBuffer throws UnsupportedOperationException unless an implementor
 * overrides it.
 */
package Brinotia;

import java.io.Closeable;

public interface ManagedResource
extends Context2,
Closeable {
    default ContentBuffer getBuffer(Object[] args) { throw new UnsupportedOperationException(); }
}
