package Brinotia;

/**
 * Creates the catalog for a target. args: key, target. The two names are one operation; an
 * implementation gives one of them.
 */
public interface ResultSource2 {
    /**
     * Each default calls the other, so an implementation overriding neither recurses until
     * StackOverflowError.
     */
    default Catalog createDefault(Object[] args) {
        return resolve(args);
    }

    default Catalog resolve(Object[] args) {
        return createDefault(args);
    }
}
