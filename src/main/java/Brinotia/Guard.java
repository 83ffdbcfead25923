package Brinotia;

import java.util.Set;

/**
 * A set of names (SetConstant holds the names; KeyRegistry.EMPTY and UNIVERSE are the
 * empty and the full set), with the flags its users read.
 */
public abstract class Guard {
    private static boolean enabled;

    /** Tells whether args[0] is in the set. */
    public abstract boolean contains(Object[] args);

    /** Any one name of the set (args: key). */
    public abstract String first(Object[] args);

    public abstract boolean isEmpty(Object[] args);

    /** Tells whether the set holds exactly one name (args: key). */
    public abstract boolean matchesSize(Object[] args);

    /** The names in both sets (args: key, other). */
    public abstract Guard intersect(Object[] args);

    /** The names in either set (args: other, key). */
    public abstract Guard union(Object[] args);

    /** Same as intersect (args: key, other). */
    public Guard derive(Object[] args) {
        return intersect(args);
    }

    /** Same as intersect (args: key, other). */
    public Guard join(Object[] args) {
        return intersect(args);
    }

    /** Same as union (args: other, key). */
    public Guard combine(Object[] args) {
        return union(args);
    }

    /** Same as matchesSize (args: key). */
    public boolean isValid(Object[] args) {
        return matchesSize(args);
    }

    /** Same as first (args: key). */
    public String describe(Object[] args) {
        return first(args);
    }

    /** The set of the names args[1] (args: key parts and Set); the empty set when there are none. */
    public static Guard of(Object[] args) {
        return create(args);
    }

    static Guard create(Object[] args) {
        Set<String> names = (Set<String>) args[1];
        return names.isEmpty() ? KeyRegistry.EMPTY : new SetConstant(names, null);
    }

    public static boolean isActive() {
        return true;
    }

    public static boolean isStrict() {
        return false;
    }

    public static boolean isOpen() {
        return false;
    }

    public static boolean probe() {
        return false;
    }

    public static boolean primaryFlag() {
        return false;
    }

    public static boolean secondaryFlag() {
        return true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
