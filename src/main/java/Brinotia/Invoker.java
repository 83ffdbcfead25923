/*
 * Turns a raw call that may throw IOException into a String-returning call that throws
 * UncheckedIOException.
 */
package Brinotia;

import java.io.IOException;

public interface Invoker<T, C> {
	Object call(Object[] args) throws IOException;

	default String invoke(Object[] args) {
		try {
			return (String) call(args);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
