package Brinotia;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class DeadlineTest {
    @Test
    public void deadlineIsStartPlusTimeoutOrNeverWithoutOne() {
        Deadline d = new Deadline(1000L, 5L, 0L, (byte) 0, TimeUnit.SECONDS);
        assertEquals(1000L, Deadline.getStart(d));
        // Five seconds after a start of 1000 gives 1000 + 5 × 1000 = 6000, so the times are in
        // milliseconds.
        assertEquals(6000L, Deadline.getDeadline(d));
        // A zero timeout means no deadline, reported as Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, Deadline.getDeadline(new Deadline(1000L, 0L, 0L, (byte) 0, TimeUnit.SECONDS)));
    }
}
