package Brinotia;

import java.net.InetAddress;

/** A connection to a remote host. */
public interface Connection {
    InetAddress address(Object[] args);

    /**
     * The log channel; the settings passed along the connection come from getDescriptor.
     */
    Channel channel(Object[] args);

    boolean check(Object[] args);

    Object endpoint(Object[] args);

    Channel2 getDescriptor(Object[] args);

    <T> T getHeaderValues(Object[] args);

    Version getHeaders(Object[] args);

    Item[] getItems(Object[] args);

    Cursor2 getPath(Object[] args);

    /** Arguments: key. The request line. */
    Cursor2 getRequest(Object[] args);

    boolean isEnabled(Object[] args);

    boolean isMarked(Object[] args);

    boolean isTagged(Object[] args);

    String name(Object[] args);

    void record(Object[] args);

    int segmentCount(Object[] args);
}
