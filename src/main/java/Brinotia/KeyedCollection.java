package Brinotia;

import java.util.Collection;
import java.util.Set;

/** A collection whose entries are found by key. */
public interface KeyedCollection {
    Set keys(Object[] args);

    default Collection entries(Object[] args) {
        return keys(args);
    }
}
