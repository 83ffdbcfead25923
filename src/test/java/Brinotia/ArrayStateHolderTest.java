package Brinotia;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArrayStateHolderTest {
    @Test
    public void executeAndAcceptsTakeTheirOwnArgumentOrders() throws Exception {
        ArrayStateHolder holder = new ArrayStateHolder() {
            public boolean matches(Object[] args) { return false; }
            public void deliverValue(Object[] args) { }
            public void deliverBatch(Object[] args) { }
        };
        // execute takes the Long second; accepts takes it third.
        holder.execute(new Object[] { null, 1L, null });
        assertTrue(holder.accepts(new Object[] { null, null, 1L }));
        try {
            // The same values in execute's order must fail with ClassCastException, proving the
            // orders differ.
            holder.accepts(new Object[] { null, 1L, null });
            fail("a Long where the Label goes must be refused");
        } catch (ClassCastException expected) {
        }
    }
}
