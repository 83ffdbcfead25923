package Brinotia;

/**
 * Counts the instances registered with it.
 */
final class InstanceTracker {
    private static int count;

    private InstanceTracker() {
    }

    static synchronized void track(Object[] args) {
        count++;
    }

    static synchronized int count() {
        return count;
    }
}
