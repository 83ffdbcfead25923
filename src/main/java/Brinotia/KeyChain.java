package Brinotia;

/**
 * Class-key helper; {@link #open} also offers the key through {@link #longKey}.
 */
class KeyChain extends KeyDerivation {
    KeyChain(long base) {
        super(base);
    }

    static KeyChain open(long first, long second, Object salt) {
        return new KeyChain(combine(first, second, salt).step(0L));
    }

    long longKey(long value) {
        return step(value);
    }
}
