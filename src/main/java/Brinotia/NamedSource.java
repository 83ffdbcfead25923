package Brinotia;

/**
 * A presence check by attribute name alone; no value is compared.
 */
public interface NamedSource {
    /** args: attribute name. */
    boolean hasAttribute(Object[] args);
}
