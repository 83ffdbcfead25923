package Brinotia.a;

/**
 * Declares no members. Distinct from the other Reagent types.
 */
public interface Reagent {
}
