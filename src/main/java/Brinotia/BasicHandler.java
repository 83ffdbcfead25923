package Brinotia;

/**
 * Has no members of its own.
 */
public class BasicHandler {
}
