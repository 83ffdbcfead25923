package Brinotia;

/** Thrown when a request cannot be executed for its credentials. */
public class ExecutionFault extends Exception {
    private static final long serialVersionUID = 1L;
    private static int state = 1;
    private static int flag;

    public ExecutionFault() {
    }

    public ExecutionFault(String message) {
        super(message);
    }

    public ExecutionFault(String message, Throwable cause) {
        super(message, cause);
    }

    /** Non-zero: session states are checked and handlers kept. */
    static int state() {
        return state;
    }

    /** Zero: a missing pending queue counts as empty. */
    static int flag() {
        return flag;
    }
}
