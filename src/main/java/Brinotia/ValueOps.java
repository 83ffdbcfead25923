package Brinotia;

import java.util.Arrays;
import java.util.Objects;

/** Null-safe equality and hash steps. */
public class ValueOps {
    /** Arguments: first, key, second. */
    public static boolean objectsEqual(Object[] args) {
        // args[1], the key, is skipped. Null equals only null.
        return Objects.equals(args[0], args[2]);
    }

    /** Arguments: first array, second array, key. */
    public static boolean arraysEqual(Object[] args) {
        // Shallow: nested arrays compare by reference. Two null arrays are equal.
        return Arrays.equals((Object[]) args[0], (Object[]) args[1]);
    }

    /** Arguments: key, running hash, value. */
    public static int hash(Object[] args) {
        int seed = (Integer) args[1];
        Object value = args[2];
        // Order matters. A null value adds 0, e.g. seed 1 with a null value gives 37.
        return seed * 37 + (value != null ? value.hashCode() : 0);
    }
}
