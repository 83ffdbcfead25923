package Brinotia;

/**
 * A task that may first be asked whether it accepts a timestamp.
 */
interface Task {
    /** args[0]: key. */
    void run(Object[] args);

    /** args[0]: the timestamp, args[1]: key. */
    boolean test(Object[] args);

    /** 0 runs tasks directly; otherwise a task runs only when it accepts the timestamp. */
    static int mode() {
        // Always 1, so under the rule above a task runs only when it accepts the timestamp.
        return 1;
    }
}
