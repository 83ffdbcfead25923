package Brinotia;

public interface Bucket {
    /**
     * Gives the Segment selected by args; the layout of args is set by implementers.
     */
    Segment get(Object[] args);
}
