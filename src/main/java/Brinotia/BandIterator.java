package Brinotia;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface BandIterator extends Iterator {
    /**
     * Like next, but typed as Fraction; it may throw NoSuchElementException.
     */
    Fraction take(Object[] args) throws NoSuchElementException;
}
