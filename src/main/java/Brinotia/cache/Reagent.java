package Brinotia.cache;

import Brinotia.Cursor;

/**
 * A cache of entries by descriptor.
 */
public interface Reagent {
    void store(Object[] args);

    /**
     * Unrelated to api.Reagent despite the name; no type links them.
     */
    Cursor find(Object[] args);

    void clear(Object[] args);
}
