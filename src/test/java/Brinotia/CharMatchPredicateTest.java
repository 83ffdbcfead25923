package Brinotia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharMatchPredicateTest {
    @Test
    public void matchesOneCharInSet() {
        CharMatchPredicate inSet = new CharMatchPredicate("abc", true);
        // The candidate is read from index 1 and must be exactly one character, so "ab" fails even
        // though both letters are in the set.
        assertTrue(inSet.test(new Object[] { 0L, "b" }));
        assertFalse(inSet.test(new Object[] { 0L, "d" }));
        assertFalse(inSet.test(new Object[] { 0L, "ab" }));
    }

    @Test
    public void negatedSetMatchesCharsOutsideIt() {
        // false turns the set into an exclusion list.
        CharMatchPredicate notInSet = new CharMatchPredicate("abc", false);
        assertTrue(notInSet.test(new Object[] { 0L, "d" }));
        assertFalse(notInSet.test(new Object[] { 0L, "a" }));
    }
}
