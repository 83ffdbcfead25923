package Brinotia;

/** Key of a cache entry. */
public class CacheKey {
}
