package Brinotia;

/** Makes catalogs from a context's settings, or hands out one kept catalog. */
public interface CatalogProvider extends ResultSource2 {
    /** args: key, context whose settings shape the catalog. */
    Catalog createIndex(Object[] args);

    /** args: key, container. */
    Catalog getDelegate(Object[] args);

    @Override
    default Catalog createDefault(Object[] args) {
        // The default catalog is a new index built from the same arguments: key, context.
        return createIndex(args);
    }
}
