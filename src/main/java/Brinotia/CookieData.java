package Brinotia;

/**
 * A cookie.
 */
public interface CookieData {
}
