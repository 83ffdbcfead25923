package Brinotia;

/** Creates the default catalog for a context. */
public interface LegacyResultSource {
    Catalog createDefaultWithKey(Object[] args);
}
