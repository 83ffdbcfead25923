package Brinotia;

/**
 * Attributes by name. Arguments: get/find (name, key), put/store (name, key, value),
 * remove/findOrNull (key, name). Each pair names one operation; an implementation
 * gives one name of each pair.
 */
public interface Container {
    /**
     * Each pair calls the other by default, so overriding neither overflows the stack.
     */
    default Object get(Object[] args) {
        return find(args);
    }

    default Object find(Object[] args) {
        return get(args);
    }

    default void put(Object[] args) {
        store(args);
    }

    default void store(Object[] args) {
        put(args);
    }

    /**
     * Arguments here come key first, unlike get and put.
     */
    default Object remove(Object[] args) {
        return findOrNull(args);
    }

    default Object findOrNull(Object[] args) {
        return remove(args);
    }
}
