package Brinotia;

import java.util.NoSuchElementException;

/** The set of all names (KeyRegistry.UNIVERSE). */
final class Fallback extends Guard {
    @Override
    public boolean contains(Object[] args) {
        return true;
    }

    @Override
    public String first(Object[] args) {
        throw new NoSuchElementException();
    }

    @Override
    public boolean isEmpty(Object[] args) {
        return false;
    }

    @Override
    public boolean matchesSize(Object[] args) {
        return false;
    }

    @Override
    public Guard intersect(Object[] args) {
        return (Guard) args[1];
    }

    @Override
    public Guard union(Object[] args) {
        return this;
    }
}
