package Brinotia;

/**
 * A cookie attribute handler: parses an attribute value into a cookie,
 * validates a cookie and tells whether a cookie matches an origin.
 */
public interface Handler2 {
    void parse(Object[] args) throws CookieParseException;

    void handle(Object[] args) throws CookieParseException;

    boolean accepts(Object[] args);
}
