package Brinotia;

class BitShuffleKey extends KeyDerivation {
    /**
     * Passes the base straight to KeyDerivation and adds nothing.
     */
    BitShuffleKey(long base) {
        super(base);
    }
}
