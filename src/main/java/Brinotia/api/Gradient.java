package Brinotia.api;

/** A cache of values: apply stores, release removes. */
public interface Gradient {
    void put(Object[] args);

    void remove(Object[] args);

    /**
     * Only delegates, so overriding put also changes apply.
     */
    default void apply(Object[] args) {
        put(args);
    }

    default void release(Object[] args) {
        remove(args);
    }
}
