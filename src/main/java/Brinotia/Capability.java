package Brinotia;

public interface Capability {
    /**
     * Answers whether the given arguments pass this capability's check.
     */
    boolean verify(Object[] args);
}
