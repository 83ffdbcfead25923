package Brinotia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContentMatcherTest {
    @Test
    public void matchesSameCharsThroughResultBase() {
        ContentMatcher matcher = new ContentMatcher("abc");
        // Characters are compared, so a StringBuilder matches too. A shorter prefix does not.
        assertTrue(matcher.matches(new Object[] { 0L, new StringBuilder("abc") }));
        assertFalse(matcher.matches(new Object[] { 0L, "abd" }));
        assertFalse(matcher.matches(new Object[] { 0L, "ab" }));
    }

    @Test
    public void filterNamesGiveTheSameAnswer() {
        // accept and test, seen through Filter, give the same answer as matches.
        Filter filter = new ContentMatcher("abc");
        assertTrue(filter.accept(new Object[] { 0L, "abc" }));
        assertFalse(filter.test(new Object[] { 0L, "xyz" }));
    }
}
