package Brinotia;

/**
 * Has no members.
 */
public class DefaultHandler {
}
