package Brinotia;

/**
 * Adds no members beyond what Handler itself declares or provides.
 */
public class ParserStageC implements Handler {
}
