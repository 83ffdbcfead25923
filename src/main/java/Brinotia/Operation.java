package Brinotia;

import java.io.IOException;

/**
 * An operation on a context. Implementations give one of its steps; each step
 * by default goes on to the next, so apply reaches the one implemented.
 */
public interface Operation {
    /**
     * The chain runs apply, execute, run, process. Overriding any step ends the forwarding there,
     * and process itself does nothing.
     */
    default void apply(Object[] args) throws IOException, DecodeException {
        execute(args);
    }

    default void execute(Object[] args) throws IOException, DecodeException {
        run(args);
    }

    default void run(Object[] args) throws IOException, DecodeException {
        process(args);
    }

    default void process(Object[] args) throws IOException, DecodeException {
    }
}
