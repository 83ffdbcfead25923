package Brinotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedPriorityTest {
    @Test
    public void answersTwoForAnyKey() {
        CacheEntry entry = new FixedPriority();
        // Both getPriority and getCount answer 2, whatever the key.
        assertEquals(2, entry.getPriority(new Object[] { 0L, new CacheKey() }));
        assertEquals(2, entry.getCount(new Object[] { 1L, new CacheKey() }));
    }
}
