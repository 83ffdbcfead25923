package Brinotia;

public enum ConcurrencyKind {
    /**
     * The only kind, and the default of Concurrency.value.
     */
    IMMUTABLE
}
