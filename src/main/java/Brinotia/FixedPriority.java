/*
 * Reports a fixed priority of 2, whatever the number and key.
 */
package Brinotia;

final class FixedPriority implements CacheEntry {
    @Override
    public int getPriority(Object[] args) {
        ((Long) args[0]).longValue();
        CacheKey key = (CacheKey) args[1];
        return 2;
    }
}
