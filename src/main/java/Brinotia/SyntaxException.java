package Brinotia;

public class SyntaxException extends CacheException {
    /**
     * A fixed serial version keeps serialized forms compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public SyntaxException(String message) {
        super(message);
    }
}
