package Brinotia;

/**
 * Adds nothing beyond what Handler itself declares or provides.
 */
public class RelayHandler implements Handler {
}
