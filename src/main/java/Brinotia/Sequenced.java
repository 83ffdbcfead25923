package Brinotia;

import java.io.IOException;

/** A list of operations applied in turn. */
public interface Sequenced {
    void addItem(Object[] args);

    void insertItem(Object[] args);

    void removeItemsOfClass(Object[] args);

    int numOfItems(Object[] args);

    Operation getItem(Object[] args);

    void clearItems(Object[] args);

    void reset(Object[] args);

    /**
     * Applies the items in list order; either checked exception may end it partway.
     */
    void apply(Object[] args) throws IOException, DecodeException;
}
