package Brinotia;

/**
 * Interface to be implemented by handler factories.
 */
public interface CallDispatcher {
    /**
     * Creates a query handler.
     */
    public ByteBlock createQuery(Object[] args);

    /**
     * Creates a batch handler.
     */
    public ByteBlock createBatch(Object[] args);

    /**
     * Creates an update handler.
     */
    public ByteBlock createUpdate(Object[] args);

    /**
     * Creates a cursor handler.
     */
    public ByteBlock createCursor(Object[] args);
}
