package Brinotia;

/** A command that can be run and sent. */
public interface Command {
    void execute(Object[] args) throws Exception;

    /** Runs the command; what it throws passes through unchanged. */
    default void send(Object[] args) {
        try {
            execute(args);
        } catch (Exception e) {
            // The generic cast rethrows checked exceptions unwrapped, though send declares none.
            throw Command.<RuntimeException>pass(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Exception> T pass(Exception e) throws T {
        throw (T) e;
    }
}
