package Brinotia;

/** How exactly a value is taken. */
public enum Precision {
    /**
     * Declaration order fixes ordinal(): APPROX is 0 and EXACT is 1.
     */
    APPROX, EXACT
}
