package Brinotia;

import static org.junit.Assert.*;

import org.junit.Test;

public class SessionHandlerTest {

    @Test
    public void selectsTheEndpointItWasGiven() throws Exception {
        Config2 proxy = new Config2(0L, "proxy.local", 3128, "http", 0);
        SessionHandler handler = new SessionHandler(proxy, null, 1L);
        assertSame(proxy, handler.selectEndpoint(new Object[] {new Config2(0L, "host", 80, "http", 0), null, 1L, null}));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAMissingEndpoint() {
        new SessionHandler(null, null, 1L);
    }
}
