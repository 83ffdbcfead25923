package Brinotia;

/**
 * A cookie attribute handler of the cookie specifications.
 */
public class TokenHandler implements Handler {
}
