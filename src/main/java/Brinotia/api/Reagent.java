package Brinotia.api;

import Brinotia.Cursor;

public interface Reagent {
    /**
     * Shares only its name with cache.Reagent and message.Reagent.
     */
    Cursor apply(Object[] args);
}
