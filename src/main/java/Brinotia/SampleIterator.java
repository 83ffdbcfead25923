package Brinotia;

/** Iterates the items of a source. */
public interface SampleIterator extends Sequence {
    /**
     * hasNext is declared here and in Sequence; one implementation serves both.
     */
    boolean hasNext();

    Item next(Object[] args);

    Item take(Object[] args);
}
