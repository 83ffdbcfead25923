package Brinotia;

/**
 * No methods; it only marks payload types.
 */
public interface Payload {
}
