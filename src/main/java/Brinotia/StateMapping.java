package Brinotia;

/** Branch per Challenge ordinal: 1 on success, 2 on failure, 0 otherwise. */
class StateMapping {
    /**
     * Sized from Challenge.values(), so any other constant maps to 0.
     */
    static final int[] table = new int[Challenge.values().length];

    static {
        table[Challenge.SUCCESS.ordinal()] = 1;
        table[Challenge.FAILURE.ordinal()] = 2;
    }
}
