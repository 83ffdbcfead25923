package Brinotia;

/** A constant that already holds its written form. */
public interface ConstantRef extends ConstantInfo {
    /**
     * Gives a growable CharSource rather than a finished String.
     */
    CharSource resolve(Object[] args);
}
