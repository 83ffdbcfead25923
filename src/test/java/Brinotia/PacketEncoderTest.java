package Brinotia;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class PacketEncoderTest {
    @Test
    public void createsAFrameFromTheKeySplitIntoByteMiddleAndLowParts() throws Exception {
        final Object[][] received = new Object[1][];
        final Frame frame = new Frame() {
            public boolean isOpen(Object[] args) { return true; }
            public void flush(Object[] args) { }
            public boolean isExpired(Object[] args) { return false; }
            public void close() { }
        };
        // The lambda records the arguments it gets and returns the fixed frame, so call must pass
        // that same frame back.
        PacketEncoder encoder = new PacketEncoder(args -> {
            received[0] = args;
            return frame;
        });
        assertSame(frame, encoder.call(new Object[] { 0L, new CacheKey() }));
        assertEquals(3, received[0].length);
        int high = (Integer) received[0][0];
        int low = (Integer) received[0][2];
        // The first value must fit a signed byte and the third must fit in 24 bits. The middle
        // value is not checked.
        assertTrue(high >= -128 && high <= 127);
        assertTrue(low >= 0 && low < (1 << 24));
    }
}
