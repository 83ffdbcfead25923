package Brinotia;

/** A request line: method, URI and protocol version. */
final class ImmutableTriple implements Cursor2 {
    private final String method;
    private final String uri;
    private final Version version;

    /** The key argument is the caller's and is not used. */
    ImmutableTriple(String method, String uri, long key, Version version) {
        this.method = method;
        this.uri = uri;
        this.version = version;
    }

    @Override
    public String getName(Object[] args) {
        return method;
    }

    @Override
    public String getPath(Object[] args) {
        return uri;
    }

    @Override
    public String getTag(Object[] args) {
        return uri;
    }

    @Override
    public Version getVersion(Object[] args) {
        return version;
    }

    @Override
    public String toString() {
        return method + ' ' + uri + ' ' + version;
    }
}
