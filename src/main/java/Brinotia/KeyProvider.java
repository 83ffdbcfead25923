package Brinotia;

class KeyProvider extends KeyDerivation {
    KeyProvider(long base) {
        super(base);
    }
}
