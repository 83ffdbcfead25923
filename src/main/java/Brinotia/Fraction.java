package Brinotia;

/** One element of an item's value: a name, a value and parameters. */
public interface Fraction extends GenericTrace {
    String getValue(Object[] args);

    /** The name. */
    default String content(Object[] args) {
        return getName(args);
    }

    /** The value. */
    default String detail(Object[] args) {
        return getValue(args);
    }

    /** args: name, key; the parameter of that name, or null. */
    Object lookup(Object[] args);

    /** The parameters. */
    Attribute[] getChildren(Object[] args);
}
