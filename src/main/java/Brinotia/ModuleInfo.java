package Brinotia;

/**
 * An element with a name, a value and attributes (children).
 */
public interface ModuleInfo {
    String getName(Object[] args);

    String getValue(Object[] args);

    Attribute[] getChildren(Object[] args);

    int childCount(Object[] args);

    Attribute getChild(Object[] args);

    Attribute findChild(Object[] args);

    /**
     * Version means the value, and attributes mean the children; overriding getValue or
     * getChildren changes both.
     */
    default String getVersion(Object[] args) {
        return getValue(args);
    }

    default Attribute[] getAttributes(Object[] args) {
        return getChildren(args);
    }
}
