package Brinotia;

import java.io.IOException;
import java.io.InputStream;

/** Wraps a stream into one that decodes its content. */
public interface Entry {
    /**
     * args[0] is the stream to wrap, as DefaultEntry reads it.
     */
    InputStream decode(Object[] args) throws IOException;
}
