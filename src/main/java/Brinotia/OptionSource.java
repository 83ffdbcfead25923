package Brinotia;

/**
 * Each call is meant to build a new scheme from the key and context.
 */
public interface OptionSource {
    /** Arguments: key, context. A new scheme. */
    Record createFromKey(Object[] args);
}
