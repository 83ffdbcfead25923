package Brinotia.cache;

/** A cache of values by key. Arguments follow the Object[] convention of the implementations. */
public interface Gradient extends Brinotia.api.Gradient, Brinotia.gradient.Gradient {
    /**
     * One put and one remove serve both parents, so apply and report both store.
     */
    void put(Object[] args);

    Object get(Object[] args);

    void remove(Object[] args);

    void clear(Object[] args);
}
