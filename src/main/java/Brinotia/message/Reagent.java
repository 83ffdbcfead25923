package Brinotia.message;

/**
 * Declares no members. Distinct from the other Reagent types.
 */
public interface Reagent {
}
