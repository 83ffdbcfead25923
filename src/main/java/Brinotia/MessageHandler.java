package Brinotia;

/**
 * Declares no methods; implementers need add nothing to satisfy it.
 */
public interface MessageHandler {
}
