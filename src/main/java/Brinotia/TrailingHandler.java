package Brinotia;

/**
 * Adds no members, so every Handler method it has comes from Handler itself.
 */
public class TrailingHandler implements Handler {
}
