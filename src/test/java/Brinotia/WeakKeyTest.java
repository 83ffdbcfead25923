package Brinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.lang.ref.ReferenceQueue;
import org.junit.Test;

public class WeakKeyTest {
    @Test
    public void equalsFollowsTheReferentAndKeepsItsHash() {
        String value = new String("key");
        WeakKey a = new WeakKey(value, (AccessTag) null);
        WeakKey b = new WeakKey(new String("key"), new ReferenceQueue(), (AccessTag) null);
        assertEquals(a, b);
        assertEquals(value.hashCode(), a.hashCode());
        assertSame(value, WeakKey.referentOf(a));
        assertNotEquals(a, new WeakKey("other", (AccessTag) null));
        assertNotEquals(a, "key");
    }
}
