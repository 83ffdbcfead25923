package Brinotia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VolatileFlagTest {
    @Test
    public void holdsTheValueLastSet() {
        assertTrue(VolatileFlag.isEnabled(new Object[0]));
        try {
            VolatileFlag.setEnabled(new Object[] { false });
            assertFalse(VolatileFlag.isEnabled(new Object[0]));
        } finally {
            VolatileFlag.setEnabled(new Object[] { true });
        }
    }
}
