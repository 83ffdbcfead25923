package Brinotia;

/**
 * A byte source that knows how many bytes it holds buffered.
 */
public interface SizedByteSource {
    /**
     * Bytes readable now, without waiting for more input to arrive.
     */
    int remaining(Object[] args);
}
