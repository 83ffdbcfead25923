package Brinotia;

/**
 * A named value, such as a header.
 */
public interface Property {
    /**
     * Only the value is exposed here; the name is not part of this interface.
     */
    String getValue(Object[] args);
}
