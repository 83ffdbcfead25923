package Brinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class ForwardingBridgeTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * The proxy logs each call with its arguments. It answers GERMAN for getLocale, true for
     * boolean methods and null otherwise.
     */
    private final Context2 delegate = (Context2) Proxy.newProxyInstance(Context2.class.getClassLoader(),
            new Class<?>[]{Context2.class}, (proxy, method, args) -> {
                calls.add(method.getName() + Arrays.deepToString(args));
                return method.getName().equals("getLocale") ? Locale.GERMAN
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    private final Resource resource = new Resource() {
        public boolean matches(Object[] args) {
            return false;
        }

        public void deliverValue(Object[] args) {
        }

        public void deliverBatch(Object[] args) {
        }

        public void close() {
            calls.add("close");
        }
    };

    @Test
    public void forwardsCallsToTheContextAndCloseToTheResource() throws Exception {
        ForwardingBridge bridge = new ForwardingBridge(0L, delegate, resource);
        assertEquals(Locale.GERMAN, bridge.getLocale(new Object[0]));
        // The long at index 1 arrives as 1, and 0x1FF at index 2 arrives as -1, so both are cut
        // down to their low bits before forwarding. "n" passes unchanged.
        assertTrue(bridge.matches(new Object[]{"n", 0xFF00000000000001L, 0x1FF}));
        // close goes to the resource, not the context, and is logged after the forwarded calls.
        bridge.close();
        assertEquals(Arrays.asList("getLocale[[]]", "matches[[n, 1, -1]]", "close"), calls);
    }
}
