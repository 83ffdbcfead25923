package Brinotia;

/** Produces connections by name. */
public interface Producer {
    /**
     * Returns a plain Object; this interface does not fix the connection type.
     */
    Object getConnection(Object[] args);
}
