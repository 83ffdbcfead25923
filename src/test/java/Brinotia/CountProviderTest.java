package Brinotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountProviderTest {
    @Test
    public void answersTheTallyForAKey() {
        Tally tally = new Tally();
        CacheEntry entry = new CountProvider(tally);
        // The tally is read on every call, so a count changed after wiring shows up in both
        // getCount and get.
        tally.count = 4;
        assertEquals(4, entry.getCount(new Object[] { 0L, new CacheKey() }));
        tally.count = 9;
        assertEquals(9, entry.get(new Object[] { 0L, new CacheKey() }));
    }
}
