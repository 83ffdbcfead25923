package Brinotia;

/**
 * One lookup method; its arguments come packed in one array.
 */
public interface ResultSource {
    /** args: fragment, key, context. */
    RecordAccessor fetchFirst(Object[] args);
}
