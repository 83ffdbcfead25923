package Brinotia;

/** Creates the objects for a key. */
public interface Factory2<T> {
    Object create(Object[] args);
}
