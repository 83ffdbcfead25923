package Brinotia;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * A filter for one status code and label. Records applied for a target are kept until they are
 * released; the target is accepted while a record is held for it.
 */
public abstract class BaseFilter {
    protected final long key;
    protected final int code;
    protected final String label;
    /**
     * Maps each target to its record. Every access synchronizes on this map.
     */
    private final Map<Object, Object> applied = new HashMap<>();

    protected BaseFilter(long key, int code, String label) {
        this.key = key;
        this.code = code;
        this.label = label;
    }

    /** The members of the given source; subclasses take them from their own kind of source. */
    Collection collect(Object[] args) {
        return fetchCollection(args);
    }

    Collection fetchCollection(Object[] args) {
        // Without an override, a source has no members.
        return Collections.emptyList();
    }

    public int getCode(Object[] args) {
        return code;
    }

    public String getLabel(Object[] args) {
        return label;
    }

    /** args: key, target, record, context. Holds the record for the target. */
    public void apply(Object[] args) {
        Object target = args[1];
        Object record = args[2];
        synchronized (applied) {
            // A null record removes the entry, so null is never stored and accepts can rely on
            // containsKey.
            if (record == null) {
                applied.remove(target);
            } else {
                applied.put(target, record);
            }
        }
    }

    /** args: key, target, record, context. Drops the record held for the target. */
    public void release(Object[] args) {
        synchronized (applied) {
            // Only the target in args[1] matters; the record argument is not compared, so whatever
            // record is held is dropped.
            applied.remove(args[1]);
        }
    }

    /** args: key, map, target, scope, context. The map's values, in order; an empty map has none to give. */
    public Queue queueFor(Object[] args) throws LookupException {
        Map map = (Map) args[1];
        // A null map and an empty map both throw, with the label as the message.
        if (map == null || map.isEmpty()) {
            throw new LookupException(label);
        }
        // Follows the map's own iteration order. Copied so later changes to the map do not reach
        // the queue.
        return new LinkedList(map.values());
    }

    /** args: target, scope, key, context. The records held, by target. */
    public Map mapFor(Object[] args) throws LookupException {
        synchronized (applied) {
            // A copy taken under the lock, so callers can read it without the lock and do not see
            // later changes.
            return new HashMap<>(applied);
        }
    }

    /** args: target, scope, context, key. Whether a record is held for the target. */
    public boolean accepts(Object[] args) {
        synchronized (applied) {
            // Here the target is args[0], not args[1] as in apply and release.
            return applied.containsKey(args[0]);
        }
    }

    /**
     * updateEntry and the other names below share the argument layout of the method they call.
     */
    public void updateEntry(Object[] args) {
        apply(args);
    }

    public void removeEntry(Object[] args) {
        release(args);
    }

    public Queue drainQueue(Object[] args) throws LookupException {
        return queueFor(args);
    }

    public Map buildMap(Object[] args) throws LookupException {
        return mapFor(args);
    }

    public boolean checkEntry(Object[] args) {
        return accepts(args);
    }
}
