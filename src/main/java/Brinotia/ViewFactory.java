package Brinotia;

/** Opens views of type {@code T} by name. Arguments: key, name. */
public interface ViewFactory<T> {
    /**
     * Returns Object rather than T, so callers cast the view themselves.
     */
    Object openView(Object[] args);
}
