package Brinotia;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A context that keeps its values in a map and falls back to a parent context for names it does not hold.
 */
public class DefaultContext extends AbstractTypedStore implements Context {
    private final Context parent;
    private final Map<String, Object> values = new HashMap<>();

    public DefaultContext(Context parent) {
        this.parent = parent;
    }

    public DefaultContext() {
        this(null);
    }

    /** args: name, key. The value held under the name, else the parent's. */
    public synchronized Object lookup(Object[] args) {
        String name = (String) args[0];
        long key = (Long) args[1];
        Object value = values.get(name);
        // Values are never stored as null because store removes them, so a null here means absent
        // and the parent is asked.
        if (value == null && parent != null) {
            // The parent gets the name first and the key second, the same order as this lookup.
            value = parent.lookup(new Object[] { name, key });
        }
        return value;
    }

    /** args: name, key, value. A null value removes the name. */
    public synchronized void store(Object[] args) {
        String name = (String) args[0];
        // args[1], the key, is not read.
        Object value = args[2];
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    /** args: key, name. The value held under the name, else the parent's. */
    public synchronized Object fetch(Object[] args) {
        long key = (Long) args[0];
        String name = (String) args[1];
        // Reorders the arguments to lookup's order: name, then key.
        return lookup(new Object[] { name, key });
    }

    /** Removes all values. */
    public synchronized void reset(Object[] args) {
        // Clears only this context; the parent is untouched.
        values.clear();
    }

    /** args: name, key, value. */
    public Context2 put(Object[] args) {
        store(args);
        return this;
    }

    /** args: name, key. */
    @Override
    public Object find(Object[] args) {
        return lookup(args);
    }

    @Override
    public synchronized Set keys(Object[] args) {
        // A copy, so callers can iterate it while others store.
        return new java.util.HashSet<>(values.keySet());
    }
}
