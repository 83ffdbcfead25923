package Brinotia;

/** Resolves the port of an endpoint, or weighs a key. */
public interface Locator {
    int resolvePort(Object[] args);

    /**
     * Weighing may throw any checked exception; resolving a port throws none.
     */
    int weigh(Object[] args) throws Exception;
}
