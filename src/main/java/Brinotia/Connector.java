package Brinotia;

public interface Connector {
    /**
     * Declares the checked DecodeException, so every caller must handle it.
     */
    CacheKey resolve(Object[] args) throws DecodeException;
}
