package Brinotia;

import java.net.URI;

/** A request that knows its URI and method and can be aborted. */
public interface UriProvider extends Connection {
    /**
     * The URI of the request. UriHelper.extractEndpoint gives null for relative ones.
     */
    URI getUri(Object[] args);

    /** Arguments: key. The request method. */
    String getName(Object[] args);

    /** Arguments: key. Aborts the request. */
    void rejectWrite(Object[] args) throws UnsupportedOperationException;

    /** Whether the request was aborted. */
    boolean isDirectory(Object[] args);
}
