package Brinotia;

/** A view of one named entry of a registry. */
public interface RegistryView {
    /** Arguments: key, context. Builds the entry's catalog for the context. */
    Catalog create(Object[] args);
}
