package Brinotia.gradient;

/** A cache of values: report stores, flush removes. */
public interface Gradient {
    void put(Object[] args);

    void remove(Object[] args);

    /**
     * Only delegates, so overriding put also changes report.
     */
    default void report(Object[] args) {
        put(args);
    }

    default void flush(Object[] args) {
        remove(args);
    }
}
