package Brinotia;

/** Threading contract of an immutable class. */
public enum Threading {
    /**
     * Single constant, so a switch over Threading has only this case.
     */
    IMMUTABLE
}
