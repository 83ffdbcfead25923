package Brinotia;

public enum ThreadSafetyLevel {
    /**
     * Ordinals follow this order, so reordering changes any stored or compared ordinal.
     */
    IMMUTABLE, IMMUTABLE_CONDITIONAL, SAFE, SAFE_CONDITIONAL, UNSAFE
}
