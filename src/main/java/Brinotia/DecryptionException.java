/*
 * Checked exception with the four usual constructors, plus a static int array that any code can
 * replace or read; the class load fills it with a new three-element array unless it is already
 * set.
 */
package Brinotia;

public class DecryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecryptionException() {
		super();
	}

	public DecryptionException(String s) {
		super(s);
	}

	public DecryptionException(String s, Throwable t) {
		super(s, t);
	}

	public DecryptionException(Throwable t) {
		super(t);
	}

	/**
	 * Shared by all callers with no synchronization; setBuffer may store null, and getBuffer then
	 * returns null.
	 */
	private static int[] buffer;

	static {
		if (getBuffer() == null) {
			setBuffer(new int[3]);
		}
	}

	public static void setBuffer(int[] buf) {
		buffer = buf;
	}

	public static int[] getBuffer() {
		return buffer;
	}

}
