/*
 * Exception type that carries only a message, handed on to BaseException.
 */
package Brinotia;

public class ReportableFailure extends BaseException {
	private static final long serialVersionUID=-23506263930279460L;
	public ReportableFailure(String string) {	super(string);	}
}
