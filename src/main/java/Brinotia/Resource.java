package Brinotia;

import java.io.IOException;

/**
 * Handles one attribute of an event: matches it against a label, delivers values and batches
 * to it.
 */
interface Resource {
    /** args: event, label, key. */
    boolean matches(Object[] args);

    /** args: key, holder, value. */
    void deliverValue(Object[] args) throws CacheException;

    /** args: event, key, label. */
    void deliverBatch(Object[] args) throws CacheException;

    /** args: event, key, label. Does nothing unless overridden. */
    default void execute(Object[] args) throws CacheException {
    }

    /** args: event, label, key. Accepts everything unless overridden. */
    default boolean accepts(Object[] args) {
        // By default this accepts any event, label and key; override it to filter. matches has no
        // default and must be implemented.
        return true;
    }

    /** Releases what the resource holds; nothing unless overridden. */
    default void close() throws IOException {
    }
}
