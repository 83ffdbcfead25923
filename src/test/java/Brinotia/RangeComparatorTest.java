package Brinotia;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

public class RangeComparatorTest {

    /** A connection through the given hops, with flags. */
    private static Connection conn(String name, int segments, boolean marked, boolean tagged, InetAddress address) {
        return new Connection() {
            public InetAddress address(Object[] a) { return address; }
            public Channel channel(Object[] a) { return null; }
            public boolean check(Object[] a) { return false; }
            // endpoint answers "hop" plus the index at a[0]. Two routes with the same name and
            // count therefore have equal hops.
            public Object endpoint(Object[] a) { return "hop" + a[0]; }
            public Channel2 getDescriptor(Object[] a) { return null; }
            public <T> T getHeaderValues(Object[] a) { return null; }
            public Version getHeaders(Object[] a) { return null; }
            public Item[] getItems(Object[] a) { return null; }
            public Cursor2 getPath(Object[] a) { return null; }
            public Cursor2 getRequest(Object[] a) { return null; }
            public boolean isEnabled(Object[] a) { return true; }
            public boolean isMarked(Object[] a) { return marked; }
            public boolean isTagged(Object[] a) { return tagged; }
            public String name(Object[] a) { return name; }
            public void record(Object[] a) { }
            public int segmentCount(Object[] a) { return segments; }
        };
    }

    private final RangeComparator comparator = new RangeComparator();

    /**
     * The two routes go at indexes 0 and 2 with the key between them.
     */
    private int range(Connection a, Connection b) {
        return comparator.compareRange(new Object[] {a, 0L, b});
    }

    @Test
    public void comparesRoutesHopByHop() {
        // The same name, hop count and flags give 0.
        assertEquals(0, range(conn("h", 2, false, false, null), conn("h", 2, false, false, null)));
        // A different name gives -1, and so do fewer hops than the other route.
        assertEquals(-1, range(conn("h", 2, false, false, null), conn("g", 2, false, false, null)));
        assertEquals(-1, range(conn("h", 1, false, false, null), conn("h", 2, false, false, null)));
        // Each difference has its own code: more hops give 4, marked alone gives 3, and tagged
        // alone gives 5.
        assertEquals(4, range(conn("h", 3, false, false, null), conn("h", 2, false, false, null)));
        assertEquals(3, range(conn("h", 2, true, false, null), conn("h", 2, false, false, null)));
        assertEquals(5, range(conn("h", 2, false, true, null), conn("h", 2, false, false, null)));
    }

    @Test
    public void comparesDirectRoutesByAddress() throws Exception {
        InetAddress one = InetAddress.getByAddress(new byte[] {10, 0, 0, 1});
        InetAddress two = InetAddress.getByAddress(new byte[] {10, 0, 0, 2});
        Connection a = conn("h", 1, false, false, one);
        // Equal addresses give 0 and different ones give -1.
        assertEquals(0, comparator.compareAddresses(new Object[] {a, 0L, conn("h", 1, false, false, one)}));
        assertEquals(-1, comparator.compareAddresses(new Object[] {a, 0L, conn("h", 1, false, false, two)}));
        // probe takes the route at index 1; a five-hop route gives 2.
        assertEquals(2, comparator.probe(new Object[] {0L, conn("h", 5, false, false, null)}));
    }
}
