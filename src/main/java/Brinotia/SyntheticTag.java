package Brinotia;

import java.util.NoSuchElementException;

/** The empty set of names (KeyRegistry.EMPTY). */
final class SyntheticTag extends Guard {

    @Override
    public boolean contains(Object[] args) {
        return false;
    }

    @Override
    public String first(Object[] args) {
        // Throws rather than returning null, because the empty set has no first name.
        throw new NoSuchElementException();
    }

    @Override
    public boolean isEmpty(Object[] args) {
        return true;
    }

    @Override
    public boolean matchesSize(Object[] args) {
        return false;
    }

    @Override
    public Guard intersect(Object[] args) {
        // Intersecting with the empty set gives the empty set.
        return this;
    }

    @Override
    public Guard union(Object[] args) {
        // The union is the other set itself; a null argument comes back as null.
        return (Guard) args[0];
    }
}
