package Brinotia;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of request messages: holds the headers and the settings. The connection
 * members that do not apply to a message are refused.
 */
public abstract class AbstractEndpoint implements Connection {
    /**
     * Nothing in this class assigns it, so mode() stays non-zero.
     */
    private static int mode = 1;
    /** The headers. */
    protected final List<Item> info = new ArrayList<>();
    /** The headers, as the subclasses name them. */
    protected final List<Item> description = info;
    /** The settings. */
    protected Channel2 descriptor;

    /** Non-zero: request lines are built on first use. */
    static int mode() {
        return mode;
    }

    /** Arguments: key, headers. Replaces the headers. */
    public void setSeedDerived(Object[] args) {
        // Clearing first means a null array leaves no headers rather than the old ones.
        info.clear();
        Item[] items = (Item[]) args[1];
        if (items != null) {
            Collections.addAll(info, items);
        }
    }

    /** Arguments: none. All headers. */
    public Item[] getItems(Object[] args) {
        // Returns a copy; changing the array does not change the headers.
        return info.toArray(new Item[0]);
    }

    public Channel2 getDescriptor(Object[] args) {
        return descriptor;
    }

    /** Arguments: key. The request line; a subclass gives this or getDelegate. */
    public Cursor2 getPath(Object[] args) {
        // getPath and getDelegate call each other. A subclass must override at least one, or the
        // call recurses until the stack overflows.
        return getDelegate(args);
    }

    public Cursor2 getDelegate(Object[] args) {
        return getPath(args);
    }

    /** Arguments: key. The protocol version; a subclass gives this or createConnection. */
    public Version getHeaders(Object[] args) {
        // Same pairing with createConnection: override at least one of the two.
        return createConnection(args);
    }

    public Version createConnection(Object[] args) {
        return getHeaders(args);
    }

    public InetAddress address(Object[] args) {
        // Members of a live connection throw; a message serves only headers, settings, request
        // line and version.
        throw new UnsupportedOperationException();
    }

    public Channel channel(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public boolean check(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public Object endpoint(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public <T> T getHeaderValues(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public Cursor2 getRequest(Object[] args) {
        // Another name for the request line.
        return getPath(args);
    }

    public boolean isEnabled(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public boolean isMarked(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public boolean isTagged(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public String name(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public void record(Object[] args) {
        throw new UnsupportedOperationException();
    }

    public int segmentCount(Object[] args) {
        throw new UnsupportedOperationException();
    }
}
