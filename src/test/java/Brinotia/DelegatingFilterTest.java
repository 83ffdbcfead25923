package Brinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DelegatingFilterTest {
    private final List<String> calls = new ArrayList<>();

    private final Resource delegate = new Resource() {
        public boolean matches(Object[] args) {
            calls.add("matches " + ((Event) args[0]).getName(new Object[0]));
            return true;
        }

        public void deliverValue(Object[] args) {
            calls.add("value " + args[2]);
        }

        public void deliverBatch(Object[] args) {
            calls.add("batch");
        }
    };

    private static Event named(String name) {
        return new Node(0L, name, "v");
    }

    @Test
    public void listedNamesAreRejectedWithoutAskingTheDelegate() throws CacheException {
        DelegatingFilter filter = new DelegatingFilter(delegate);
        // Names caught by the included list are refused without calling the delegate. A name on
        // the excluded list still reaches the delegate even though "*.uk" covers it. ".com" is
        // caught by "com", but "example.com" is not.
        filter.setIncludedNames(new Object[]{Arrays.asList("com", "*.uk")});
        filter.setExcludedNames(new Object[]{Arrays.asList("gov.uk")});
        assertFalse(filter.matches(new Object[]{named(".com"), null, 0L}));
        assertFalse(filter.matches(new Object[]{named("co.uk"), null, 0L}));
        assertTrue(filter.matches(new Object[]{named("gov.uk"), null, 0L}));
        assertTrue(filter.matches(new Object[]{named("example.com"), null, 0L}));
        filter.deliverValue(new Object[]{0L, null, "x"});
        filter.deliverBatch(new Object[]{named("a"), 0L, null});
        // Only names that pass the lists reach the delegate's matches. deliverValue forwards the
        // value at index 2, and deliverBatch reaches the delegate as well.
        assertEquals(Arrays.asList("matches gov.uk", "matches example.com", "value x", "batch"), calls);
    }
}
