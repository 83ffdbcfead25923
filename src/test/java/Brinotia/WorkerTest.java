package Brinotia;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkerTest {

    private static final Scheduler OWNER = new Scheduler() { };

    @Test
    public void runsUntilInterruptedThenJoins() throws Exception {
        Worker worker = new Worker(1L, OWNER, 10L, TimeUnit.MILLISECONDS);
        worker.start(new Object[0]);
        assertTrue(worker.isAlive(new Object[0]));
        worker.join(new Object[] {50L, TimeUnit.MILLISECONDS, 1L});
        assertTrue(worker.isAlive(new Object[0]));
        worker.interrupt(new Object[0]);
        worker.join(new Object[] {5L, TimeUnit.SECONDS, 1L});
        assertFalse(worker.isAlive(new Object[0]));
        assertNull(worker.failure);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAMissingOwner() {
        new Worker(1L, null, 10L, TimeUnit.MILLISECONDS);
    }
}
