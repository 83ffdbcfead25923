package Brinotia;

/**
 * The section of a rule list a rule comes from.
 */
public enum Section {
    /**
     * ordinal() and compareTo follow this order; add new values at the end.
     */
    UNKNOWN, ICANN, PRIVATE
}
