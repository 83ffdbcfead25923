package Brinotia;

import static org.junit.Assert.*;

import org.junit.Test;

public class NoOpListenerTest {
    @Test
    public void reportsNothingAndOnlyUnpacksItsArguments() {
        Session listener = new NoOpListener();
        // Both queries answer false.
        assertFalse(listener.canHandle(new Object[] { 0L }));
        assertFalse(listener.isEnabled(new Object[] { 0L }));
        // onComplete reads its key at index 2 and onOpen at index 1; the other slots may be null.
        listener.onComplete(new Object[] { "response", null, 0L });
        listener.onOpen(new Object[] { "response", 0L, null });
        try {
            // A null in onOpen's key slot fails when it is unboxed.
            listener.onOpen(new Object[] { "response", null, null });
            fail("a null key at index 1 cannot be unboxed");
        } catch (NullPointerException expected) {
        }
    }
}
