package Brinotia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AcceptAllFilterTest {
    @Test
    public void acceptsAnyName() {
        // A name with a slash and an extension is accepted like any other.
        assertTrue(new AcceptAllFilter().accept(new Object[] { 0L, "any/path.txt" }));
    }
}
