package Brinotia;

public interface ActiveItems {
    /**
     * Tells whether the item is active; the meaning of args is set by each implementation.
     */
    boolean isActive(Object[] args);
}
