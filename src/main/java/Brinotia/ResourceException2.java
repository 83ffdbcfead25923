/*
 * Checked exception that only passes a message, a cause or both to Exception.
 */
package Brinotia;

public class ResourceException2 extends Exception {

	public ResourceException2(final String s) {
		super(s);
	}

	public ResourceException2(final Throwable throwable) {
		super(throwable);
	}

	public ResourceException2(final String s, final Throwable throwable) {
		super(s, throwable);
	}
}
