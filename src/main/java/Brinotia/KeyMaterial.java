package Brinotia;

class KeyMaterial extends KeyDerivation {
    KeyMaterial(long base) {
        super(base);
    }
}
