package Brinotia;

/**
 * A name filter (args: key, CharSequence). Implementations name the check accept,
 * matches or test; each name gives the same answer.
 */
public interface Filter {
    default boolean accept(Object[] args) {
        return matches(args);
    }

    default boolean matches(Object[] args) {
        return test(args);
    }

    default boolean test(Object[] args) {
        return accept(args);
    }
}
