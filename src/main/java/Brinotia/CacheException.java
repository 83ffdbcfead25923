package Brinotia;

/**
 * Checked, so callers of Catalog select and attach must handle it.
 */
class CacheException extends Exception {
    CacheException(String message) {
        super(message);
    }
}
