package Brinotia;

class KeySource extends KeyDerivation {
    KeySource(long base) {
        super(base);
    }
}
