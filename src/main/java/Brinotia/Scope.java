package Brinotia;

/**
 * A marker interface with no methods; implementing it asks for nothing.
 */
public interface Scope {
}
