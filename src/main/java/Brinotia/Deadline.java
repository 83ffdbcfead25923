/*
 * Computes a start time and a deadline once, at construction, and exposes them through two static
 * accessors. The value of Environment.flags(), read in the constructor, decides whether a timeout
 * is applied.
 */
package Brinotia;

import java.util.concurrent.TimeUnit;

class Deadline {
    private final long start;
    private final long deadline;
    private static final long SEED = BitShuffleKey.combine(-3876442419154243850L, -473726319882086344L, null).step(196077012750273L);

    Deadline(long startTime, long timeout, long seed, byte seedLow, TimeUnit unit) {
        long key = (seed << 8 | (long)seedLow << 56 >>> 56) ^ SEED;
        int flags = Environment.flags();
        long limit;
        if (flags == 0) {
            // with the flag clear the start stays zero and the deadline is the start time itself
            this.start = 0L;
            limit = startTime;
        } else {
            this.start = startTime;
            // For example, startTime 1000 with a timeout of 5 in TimeUnit.SECONDS gives a deadline
            // of 1000 + 5000 = 6000. A zero or negative timeout means there is no limit, which is
            // stored as Long.MAX_VALUE.
            limit = timeout > 0L ? startTime + unit.toMillis(timeout) : Long.MAX_VALUE;
        }

        this.deadline = limit;
    }

    static long getDeadline(Deadline deadline) {
        return deadline.deadline;
    }

    static long getStart(Deadline deadline) {
        return deadline.start;
    }

    private static RuntimeException unwrap(RuntimeException exception) {
        return exception;
    }
}
