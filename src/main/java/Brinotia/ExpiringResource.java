package Brinotia;

import java.util.concurrent.TimeUnit;

/**
 * A pooled resource under a key that expires after its time to live.
 */
public abstract class ExpiringResource<K, V> {
    private final String id;
    private final K key;
    private final V resource;
    private final long created;
    private final long validUntil;
    private volatile long lastAccess;

    protected ExpiringResource(String id, K key, V resource, long timeToLive, long seed, TimeUnit unit) {
        this.id = id;
        this.key = key;
        this.resource = resource;
        this.created = System.currentTimeMillis();
        this.lastAccess = this.created;
        this.validUntil = timeToLive > 0 ? this.created + unit.toMillis(timeToLive) : Long.MAX_VALUE;
    }

    public K getKey(Object[] args) {
        return this.key;
    }

    public V getResource(Object[] args) {
        return this.resource;
    }

    public long getLastAccess(Object[] args) {
        return this.lastAccess;
    }

    /** Arguments: now (ms), key. True when the resource has expired at that time. */
    public boolean removeIfExpired(Object[] args) {
        return ((Long) args[0]).longValue() >= this.validUntil;
    }

    public abstract boolean isValid(Object[] args);

    public abstract void closeResource(Object[] args);

    @Override
    public String toString() {
        return "[id:" + this.id + "][key:" + this.key + "]";
    }
}
