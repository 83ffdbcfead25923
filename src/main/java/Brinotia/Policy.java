package Brinotia;

/**
 * Declares nothing, so any class may implement it without adding methods.
 */
public interface Policy {
}
