package Brinotia;

/** A connection given as the result of a lookup, with the flags its comparisons read. */
public interface ConnectionResult extends Connection {

    /** Comparisons go through every step. */
    static boolean isShortCircuit() {
        // Static interface methods: call them on ConnectionResult, never through an
        // implementation.
        return false;
    }

    /** Segment counts are capped to 1 or 2. */
    static boolean isCapped() {
        return true;
    }
}
