package Brinotia;

/** Class-key helper. */
class SeedGenerator extends KeyDerivation {
    /**
     * Only passes the base on to KeyDerivation; adds no behaviour of its own.
     */
    SeedGenerator(long base) {
        super(base);
    }
}
