/*
 * An IllegalStateException subtype that adds nothing but a fixed serialVersionUID.
 */
package Brinotia;

public class InvalidStateException extends IllegalStateException {

    private static final long serialVersionUID = 5868657401162844497L;

}
