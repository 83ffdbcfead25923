package Brinotia;

/**
 * Adds no members beyond what Handler itself declares or provides.
 */
public class ParserStageB implements Handler {
}
