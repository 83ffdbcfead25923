package Brinotia;

/** The key an expiring reference is kept for. */
public class Referent extends CacheKey {
}
