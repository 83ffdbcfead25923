package Brinotia;

import static org.junit.Assert.*;

import org.junit.Test;

public class AbstractTypedStoreTest {
    @Test
    public void typedPutsAndGetsGoThroughTheProxyAndDefaultsApplyWhenNothingIsStored() {
        DefaultContext parent = new DefaultContext();
        // Stored only in the parent, so the later getInt must fall back to it.
        parent.putInt(new Object[] { "inherited", 7, 0L });
        LongKeyedProxy store = new LongKeyedProxy(parent);

        store.putLong(new Object[] { "count", 42L, 0L });
        store.putDouble(new Object[] { "ratio", 0.5d, 0L });
        // putBoolean takes the key before the value, unlike putLong and putDouble.
        store.putBoolean(new Object[] { "on", 0L, true });

        assertEquals(42L, store.getLong(new Object[] { "count", -1L, 0L }));
        // getDouble and getBoolean take the key first, unlike getLong and getInt.
        assertEquals(0.5d, store.getDouble(new Object[] { 0L, "ratio", 9d }), 0d);
        assertTrue(store.getBoolean(new Object[] { 0L, "on", false }));
        // getNegatedBoolean inverts the stored true.
        assertFalse(store.getNegatedBoolean(new Object[] { 0L, "on" }));
        assertEquals(7, store.getInt(new Object[] { "inherited", 0L, -1 }));

        assertEquals(-1L, store.getLong(new Object[] { "missing", -1L, 0L }));
        assertEquals(3, store.getInt(new Object[] { "missing", 0L, 3 }));
        assertFalse(store.getBooleanOrFalse(new Object[] { "missing", 0L }));
        // An absent entry reads as false, so its negation is true.
        assertTrue(store.getNegatedBoolean(new Object[] { 0L, "missing" }));

        // After reset the stored count is gone and the default 5 comes back.
        store.reset(new Object[0]);
        assertEquals(5L, store.getLong(new Object[] { "count", 5L, 0L }));
    }

    @Test
    public void aParentOfAnotherKindIsAskedForWhatTheContextDoesNotHold() {
        // A plain Context rather than a DefaultContext, so fallback is shown for any parent kind.
        Context parent = new Context() {
            @Override
            public Object lookup(Object[] args) {
                return "name".equals(args[0]) ? "from the parent" : null;
            }
        };
        DefaultContext context = new DefaultContext(parent);
        context.store(new Object[] { "own", 0L, "held" });
        assertEquals("from the parent", context.lookup(new Object[] { "name", 0L }));
        assertEquals("held", context.lookup(new Object[] { "own", 0L }));
        // Neither the context nor the parent holds "other", so null comes back, not an exception.
        assertNull(context.lookup(new Object[] { "other", 0L }));
    }
}
