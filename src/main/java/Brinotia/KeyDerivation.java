package Brinotia;

/**
 * Derives a class's own key once from its constants. The factory and step names
 * differ between callers; all of them land here. Derived keys are never negative,
 * so a caller's non-negative key keeps its sign when mixed in.
 */
class KeyDerivation {
    private final long base;

    KeyDerivation(long base) {
        this.base = base;
    }

    static KeyDerivation combine(long first, long second, Object salt) {
        return new KeyDerivation(first ^ Long.rotateLeft(second, 17));
    }

    static KeyDerivation create(long first, long second, Object salt) {
        return combine(first, second, salt);
    }

    static KeyDerivation of(long first, long second, Object salt) {
        return combine(first, second, salt);
    }

    static KeyDerivation open(long first, long second, Object salt) {
        return combine(first, second, salt);
    }

    static KeyDerivation createSeed(long first, long second, Object salt) {
        return combine(first, second, salt);
    }

    long step(long value) {
        return (base ^ value) & Long.MAX_VALUE;
    }

    long derive(long value) {
        return step(value);
    }

    long finalKey(long value) {
        return step(value);
    }

    long deriveKey(long value) {
        return step(value);
    }
}
