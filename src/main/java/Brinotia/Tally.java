package Brinotia;

/** A mutable count. */
final class Tally {
    /**
     * Starts at zero. It is a plain field with no synchronization of its own.
     */
    int count;
}
