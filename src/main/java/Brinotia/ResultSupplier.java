package Brinotia;

/**
 * One factory method; its arguments come packed in one array.
 */
public interface ResultSupplier {
    /** Arguments: channel, key. A new scheme. */
    Record create(Object[] args);
}
