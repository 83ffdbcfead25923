package Brinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateOrderComparatorTest {
    @Test
    public void longerNamesFirstThenOlderNodesFirst() throws InterruptedException {
        DateOrderComparator c = DateOrderComparator.INSTANCE;
        Node older = new Node(0L, "/ab", "1");
        // The pause gives the second node a later creation time. The tie-break between these
        // equal-length names depends on it.
        Thread.sleep(5);
        Node newer = new Node(0L, "/cd", "2");
        // "/abc" is longer than "/ab", so it sorts first whatever its age.
        assertTrue(c.compare(new Node(0L, "/abc", "x"), older) < 0);
        assertTrue(c.compare(older, new Node(0L, "/abc", "x")) > 0);
        assertTrue(c.compare(older, newer) < 0);
        assertTrue(c.compare(newer, older) > 0);
        assertEquals(0, c.compare(older, older));
    }
}
