package Brinotia;

/**
 * A handler of one cookie attribute: parses its value, validates and matches the
 * cookie. Each operation has more than one name; an implementation gives one of each.
 */
public interface Expirable extends Resource {
    /** Arguments: key. The attribute name. */
    default String getName(Object[] args) {
        return getLabel(args);
    }

    default String getLabel(Object[] args) {
        return describe(args);
    }

    default String describe(Object[] args) {
        return getLabel(args);
    }

    /** Arguments: key, expiry holder, value. */
    @Override
    default void deliverValue(Object[] args) throws CacheException {
        process(args);
    }

    default void process(Object[] args) throws CacheException {
        update(args);
    }

    default void update(Object[] args) throws CacheException {
        process(args);
    }

    /** Arguments: event, key, label. */
    @Override
    default void deliverBatch(Object[] args) throws CacheException {
        execute(args);
    }

    @Override
    default void execute(Object[] args) throws CacheException {
        validate(args);
    }

    default void validate(Object[] args) throws CacheException {
        execute(args);
    }

    /** Arguments: event, label, key. */
    @Override
    default boolean matches(Object[] args) {
        return accepts(args);
    }

    @Override
    default boolean accepts(Object[] args) {
        return isAllowed(args);
    }

    default boolean isAllowed(Object[] args) {
        return accepts(args);
    }
}
