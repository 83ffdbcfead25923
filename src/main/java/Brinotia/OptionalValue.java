package Brinotia;

/** A value that may be absent. */
public final class OptionalValue {

    /**
     * One shared empty instance; empty() always returns this same object.
     */
    private static final OptionalValue EMPTY = new OptionalValue(null);

    private final Object value;

    private OptionalValue(Object value) {
        this.value = value;
    }

    /** Gives the value holding nothing. */
    public static OptionalValue empty(Object[] args) {
        return EMPTY;
    }
}
