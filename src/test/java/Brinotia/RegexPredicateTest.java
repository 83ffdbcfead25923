package Brinotia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegexPredicateTest {
    @Test
    public void findsPatternAnywhereInText() {
        RegexPredicate predicate = new RegexPredicate("b+c");
        assertTrue(predicate.matches(new Object[] { 0L, "xxabbcyy" }));
        assertFalse(predicate.matches(new Object[] { 0L, "xxacyy" }));
    }
}
