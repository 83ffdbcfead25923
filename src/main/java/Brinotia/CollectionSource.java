package Brinotia;

import java.util.Collection;

/** Something that gives a collection of items. */
public interface CollectionSource {
    /**
     * The raw Collection type leaves the element type to each implementation.
     */
    Collection getItems(Object[] args);
}
