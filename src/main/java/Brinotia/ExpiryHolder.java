package Brinotia;

/**
 * Takes the expiry date of a value.
 */
interface ExpiryHolder {
    /** args[0]: the expiry Date. */
    void setExpiryDate(Object[] args);

    /** Same as {@link #setExpiryDate(Object[])}. */
    default void accept(Object[] args) {
        setExpiryDate(args);
    }
}
