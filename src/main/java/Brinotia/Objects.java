package Brinotia;

import java.util.Collection;

/** Argument checks. Arguments: key, value, name of the value. */
final class Objects {
    private Objects() {
    }

    static Object requireNonNull(Object[] args) {
        return ArgChecks.checkNotNull(args);
    }

    static Collection requireNonEmptyCollection(Object[] args) {
        // The null check runs first, so a null collection fails there, before isEmpty is reached.
        Collection collection = (Collection) requireNonNull(args);
        if (collection.isEmpty()) {
            throw new IllegalArgumentException(args[2] + " may not be empty");
        }
        return collection;
    }
}
