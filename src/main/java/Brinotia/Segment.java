package Brinotia;

/** A node bound to a binding, with a fallback resolver. */
public class Segment implements Node2 {
    private final Binding binding;
    private final Resolver fallback;

    public Segment(long key, Binding binding, Resolver fallback) {
        this.binding = binding;
        this.fallback = fallback;
    }

    public int getSize(Object[] args) {
        // The size comes from args[0], not from the binding; a non-Integer throws
        // ClassCastException.
        return (Integer) args[0];
    }
}
