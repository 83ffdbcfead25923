package Brinotia;

/** A scheme that answers challenges: its name, its realm and the challenge it took. */
public interface Record {
    /** Arguments: key. The scheme name. */
    String getName(Object[] args);

    /** Arguments: key. The scheme name, for display. */
    String describe(Object[] args);

    /** Arguments: key. The realm, or null. */
    String getTimestamp(Object[] args);

    /** Arguments: key. Whether the scheme is done with its challenge. */
    boolean contains(Object[] args);

    /** Arguments: challenge item, key. Takes the challenge. */
    void setItem(Object[] args);

    /** Arguments: key. Whether the scheme is done with its challenge (the name some callers use). */
    default boolean getBoolean(Object[] args) {
        // Alias of contains; override contains, not this, to change both names.
        return contains(args);
    }

    /** Arguments: key. The scheme name (the name some callers use). */
    default String getRecordOfClass(Object[] args) {
        // Alias of getName; both report the same name unless this is overridden.
        return getName(args);
    }
}
