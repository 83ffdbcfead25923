package Brinotia;

/**
 * Parsers of item text into elements.
 */
public enum SourceSystem {
    DEFAULT;

    /** Arguments: block, range, key. */
    public Fraction create(Object[] args) {
        // Hands all arguments unchanged to Builder.INSTANCE.
        return Builder.INSTANCE.build(args);
    }
}
