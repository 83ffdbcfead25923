package Brinotia;

import java.io.FilterInputStream;
import java.io.InputStream;

/** An input stream opened in a {@link SessionContext}. */
public class WrappedInputStream extends FilterInputStream {
    private final SessionContext context;

    public WrappedInputStream(InputStream in, SessionContext context) {
        super(in);
        this.context = context;
    }

    /**
     * args is ignored. The context is fixed at construction and may be null.
     */
    public SessionContext getContext(Object[] args) {
        return context;
    }
}
