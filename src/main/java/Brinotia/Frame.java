package Brinotia;

import java.io.Closeable;
import java.io.IOException;

/** An open unit of output that can be flushed, closed and expire. */
public interface Frame extends Closeable {
    boolean isOpen(Object[] args);

    void flush(Object[] args) throws IOException;

    boolean isExpired(Object[] args);
}
