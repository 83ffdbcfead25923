package Brinotia;

class DeterministicKeyStream extends KeyDerivation {
    /**
     * Adds nothing; the base goes straight to KeyDerivation.
     */
    DeterministicKeyStream(long base) {
        super(base);
    }
}
