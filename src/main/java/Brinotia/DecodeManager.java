package Brinotia;

/** Class-key helper. */
class DecodeManager extends KeyDerivation {
    /**
     * Adds nothing; the base goes straight to KeyDerivation.
     */
    DecodeManager(long base) {
        super(base);
    }
}
