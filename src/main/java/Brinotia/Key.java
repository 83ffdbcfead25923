package Brinotia;

/** A keyed record. */
public interface Key {
    FieldInfo getField(Object[] args);

    ContextHolder getContextHolder(Object[] args);

    /** args: key, options. */
    Constant getConstant(Object[] args);

    /** args: subject, detail, key. */
    void report(Object[] args);

    /** args: key. The status line of a response. */
    StatusLine getContainer(Object[] args);
}
