package Brinotia;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

public class DefaultGroupTest {
    @Test
    public void holdsAppliedRecordsPerTargetUntilReleased() throws Exception {
        DefaultGroup group = new DefaultGroup(0L);
        Config2 target = new Config2("example.org", 80, "http", null);
        // This proxy Record has identity equals and hashCode, and every other method returns null.
        // The equality asserts below therefore pass only for this very instance.
        Record scheme = (Record) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { Record.class }, (proxy, method, args) -> method.getName().equals("equals") ? (Object) (proxy == args[0])
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : null);
        // apply and release take the target at index 1 and the record at index 2; accepts takes
        // the target at index 0.
        group.apply(new Object[] { 0L, target, scheme, null });
        assertTrue(group.accepts(new Object[] { target, null, null, 0L }));
        assertEquals(scheme, group.mapFor(new Object[] { target, null, 0L, null }).get(target));
        // The head of the queue is the record from the map at index 1.
        assertEquals(scheme, group.queueFor(new Object[] { 0L, Collections.singletonMap("basic", scheme), target, null, null }).peek());

        group.release(new Object[] { 0L, target, scheme, null });
        assertFalse(group.accepts(new Object[] { target, null, null, 0L }));
        try {
            // An empty map raises LookupException instead of giving an empty queue.
            group.queueFor(new Object[] { 0L, Collections.emptyMap(), target, null, null });
            fail("an empty map has nothing to queue");
        } catch (LookupException expected) {
        }
    }
}
