package Brinotia;

/**
 * Seed helper: see {@link KeyDerivation}.
 */
class Seeds extends KeyDerivation {
    /**
     * Only passes the base on to KeyDerivation; adds no behaviour of its own.
     */
    Seeds(long base) {
        super(base);
    }
}
