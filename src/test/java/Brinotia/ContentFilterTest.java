package Brinotia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContentFilterTest {
    @Test
    public void acceptsOnlyItsContent() {
        ContentFilter filter = new ContentFilter("report.txt");
        // Only a whole-name match is accepted; a longer name that starts with the content is
        // refused.
        assertTrue(filter.accept(new Object[] { 0L, "report.txt" }));
        assertFalse(filter.accept(new Object[] { 0L, "report.txt.bak" }));
    }
}
