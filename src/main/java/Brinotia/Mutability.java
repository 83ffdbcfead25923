package Brinotia;

/**
 * How far a type's state may change after construction.
 */
enum Mutability {
    IMMUTABLE,
    /**
     * Reordering these constants changes their ordinal values and compareTo results.
     */
    IMMUTABLE_CONDITIONAL,
    SAFE,
    SAFE_CONDITIONAL
}
