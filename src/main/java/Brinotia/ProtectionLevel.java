package Brinotia;

public enum ProtectionLevel {
    /**
     * SAFE is the only level, so level() can hold no other value.
     */
    SAFE
}
