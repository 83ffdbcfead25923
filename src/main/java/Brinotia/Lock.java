package Brinotia;

/**
 * Seed helper: see {@link KeyDerivation}.
 */
class Lock extends KeyDerivation {
    /**
     * Only passes the base on; all behaviour comes from KeyDerivation.
     */
    Lock(long base) {
        super(base);
    }
}
