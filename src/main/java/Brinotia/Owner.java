package Brinotia;

/**
 * Declares no methods; it only names a type for others to implement.
 */
public interface Owner {
}
