package Brinotia;

import java.util.List;

/** A source of events for items. */
public interface Catalog {
    /** The number of entries. */
    int size(Object[] args);

    /** args: key, item, label. The events for the item. */
    List select(Object[] args) throws CacheException;

    /** args: event, key, label. Takes on an event selected for the label. */
    void attach(Object[] args) throws CacheException;
}
