/*
 * Unchecked exception for resource failures, with optional message and cause, so callers need not
 * declare or catch it.
 */
package Brinotia;

public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 319558534317118022L;


    public ResourceException() {
        super();
    }

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }

}
