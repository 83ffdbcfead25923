package Brinotia;

/** A named position of a resource. */
public interface Cursor2 {
    String getName(Object[] args);

    <T> T getPath(Object[] args);

    <T> T getTag(Object[] args);

    <T> T getVersion(Object[] args);

    /** The protocol version, same as getVersion. */
    default Version getHeaders(Object[] args) {
        // What getVersion returns must be a Version, or the cast fails.
        return getVersion(args);
    }
}
