package Brinotia;

import java.security.Principal;

/**
 * Reads tokens one after the other; as credentials it also names a principal
 * and its password.
 */
public interface Cursor {
    boolean hasNext();

    /** Arguments: key. The next token. */
    String takeNext(Object[] args) throws ProcessingException;

    Object next() throws ProcessingException;

    default void remove() throws UnsupportedOperationException {
        // Removal is never supported unless an implementation overrides this.
        throw new UnsupportedOperationException();
    }

    /** Arguments: key. The next token; one that cannot be read fails with a {@link CheckException}. */
    default String nextToken(Object[] args) {
        try {
            return takeNext(args);
        } catch (ProcessingException e) {
            // The cause is dropped; only its message carries over into the unchecked
            // CheckException.
            throw new CheckException(e.getMessage());
        }
    }

    default Principal getPrincipal(Object[] args) {
        // The defaults give no principal and no password; implementations that act as credentials
        // override both.
        return null;
    }

    default String getPassword(Object[] args) {
        return null;
    }
}
