package Brinotia;

/**
 * Answers an int for a cache key. Implementations name the answer get, getCount or
 * getPriority (args: key, CacheKey); each name gives the same answer.
 */
public interface CacheEntry {
    /**
     * Each default calls the next in a cycle, so an implementation must override at least one.
     */
    default int get(Object[] args) {
        return getCount(args);
    }

    default int getCount(Object[] args) {
        return getPriority(args);
    }

    default int getPriority(Object[] args) {
        return get(args);
    }
}
