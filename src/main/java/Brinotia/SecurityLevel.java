package Brinotia;

/**
 * Security level of a cookie specification.
 */
public enum SecurityLevel {
    /**
     * ordinal() and compareTo follow this order; add new values at the end.
     */
    SECURITYLEVEL_DEFAULT, SECURITYLEVEL_IE_MEDIUM
}
