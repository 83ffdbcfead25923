package Brinotia;

import java.util.Collection;

public class Requireable extends Requires {
    /** Arguments: key, collection, name. */
    public static Collection requireNonEmptyCollection(Object[] args) {
        // A null fails in requireNonNull before isEmpty, and the message names args[2].
        Collection collection = (Collection) requireNonNull(args);
        if (collection.isEmpty()) {
            throw new IllegalArgumentException(args[2] + " may not be empty");
        }
        return collection;
    }
}
