/*
 * Declares three boolean tests over an argument array, each of which may throw IOException.
 */
package Brinotia;

import java.io.IOException;

public interface BooleanChecker {
	boolean check(Object[] arguments) throws IOException;
	boolean verify(Object[] arguments) throws IOException;
	boolean validate(Object[] arguments) throws IOException;
}
