package Brinotia;

/**
 * Holds the key of a pooled resource.
 */
class KeyHolder {
    private final CacheKey key;

    KeyHolder(long seed, CacheKey key) {
        this.key = key;
    }

    CacheKey resolve(Object[] args) {
        return this.key;
    }
}
