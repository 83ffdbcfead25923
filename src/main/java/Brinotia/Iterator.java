package Brinotia;

/**
 * Iterates over the items of a context.
 */
interface Iterator extends java.util.Iterator<Object> {
}
