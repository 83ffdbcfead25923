package Brinotia;

/**
 * Iterates over items, e.g. the headers whose values a cursor reads.
 */
public interface Sequence {
    boolean hasNext();

    /**
     * Call hasNext first; behaviour past the last item depends on the implementation.
     */
    Item nextElement(Object[] args);
}
