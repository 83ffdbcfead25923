package Brinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ReleaseTriggerHandlerTest {
    @Test
    public void releasesThroughItsTrigger() {
        long[] released = { -1L };
        ReleaseTrigger trigger = args -> released[0] = (Long) args[0];
        assertTrue(new ReleaseTriggerHandler(new ReleaseManager(), trigger).tryRelease(new Object[] { 1L }));
        assertEquals(1L ^ 0x428d5769c6f3L, released[0]);
    }

    @Test
    public void failedReleaseAnswersFalse() {
        ReleaseTrigger trigger = args -> {
            throw new IOException("busy");
        };
        assertFalse(new ReleaseTriggerHandler(new ReleaseManager(), trigger).tryRelease(new Object[] { 0L }));
    }
}
