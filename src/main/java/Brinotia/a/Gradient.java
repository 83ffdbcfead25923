package Brinotia.a;

/**
 * Declares no members. Distinct from the Gradient types of the other packages.
 */
public interface Gradient {
}
