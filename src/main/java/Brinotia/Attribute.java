package Brinotia;

/**
 * A name/value pair, e.g. an attribute of a header element.
 */
public interface Attribute {
    String getName(Object[] args);

    String getValue(Object[] args);

    /**
     * By default, an attribute's name serves as the attribute.
     */
    default String getAttribute(Object[] args) {
        return getName(args);
    }
}
