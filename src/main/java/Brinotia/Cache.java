package Brinotia;

/**
 * Marker for the cache parameter holders.
 */
public interface Cache {
}
