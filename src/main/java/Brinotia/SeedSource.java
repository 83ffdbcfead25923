package Brinotia;

class SeedSource extends KeyDerivation {
    /**
     * Only passes the base on to KeyDerivation; adds no behaviour of its own.
     */
    SeedSource(long base) {
        super(base);
    }
}
