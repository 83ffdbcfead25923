/*
 * Declares a single method that produces a Value from an argument array.
 */
package Brinotia;

public interface ValueProvider {
	Value provide(Object[] arguments);
}
