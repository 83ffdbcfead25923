package Brinotia;

/**
 * Makes one Fraction per call from a block and a range.
 */
public interface BandFactory {
    /** args: key, block, range; parses the fraction at the range's position. */
    Fraction create(Object[] args);
}
