package Brinotia;

/**
 * Declares no members; it only marks its implementers.
 */
public interface Codec {
}
