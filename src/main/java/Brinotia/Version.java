package Brinotia;

/** A version that can be compared with another. */
public abstract class Version {
    /**
     * Abstract: subclasses decide what args holds and how isAtMost compares.
     */
    public abstract Version withVersion(Object[] args);

    /** Tells whether this version is at most args[0]. */
    public abstract boolean isAtMost(Object[] args);
}
