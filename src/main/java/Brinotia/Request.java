package Brinotia;

/**
 * Declares no methods; it only names a request type.
 */
public interface Request {
}
