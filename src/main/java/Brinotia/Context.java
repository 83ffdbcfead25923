package Brinotia;

/**
 * A scope that holds named values for the duration of an operation. Reads take (name, key), writes
 * take (name, key, value); the other names are the same two operations. A context that holds no
 * values refuses them.
 */
public interface Context {
    /** args: name, key. */
    default Object lookup(Object[] args) {
        // Refused unless overridden; find and getAttribute forward here.
        throw new UnsupportedOperationException();
    }

    /** args: name, key, value. */
    default void store(Object[] args) {
        // Refused unless overridden; put and dispatch forward here, so overriding it serves all
        // three.
        throw new UnsupportedOperationException();
    }

    /** args: name, key. */
    default Object find(Object[] args) {
        return lookup(args);
    }

    /** args: name, key. */
    default Object getAttribute(Object[] args) {
        return lookup(args);
    }

    /** args: name, key, value. Gives this context. */
    default Object put(Object[] args) {
        store(args);
        // Returns this context, so puts can be chained.
        return this;
    }

    /** args: name, key, value. */
    default void dispatch(Object[] args) {
        store(args);
    }

    /** args: key, options. */
    default Constant getConstant(Object[] args) {
        // Refused unless overridden, like getResponse.
        throw new UnsupportedOperationException();
    }

    /** args: key. */
    default Response getResponse(Object[] args) {
        throw new UnsupportedOperationException();
    }
}
