package Brinotia;

import java.util.HashMap;
import java.util.Map;

/** Values by name. */
public class EncryptedCache<V> {
    private final Map<String, V> map = new HashMap<>();

    /** args: name, value, key. */
    @SuppressWarnings("unchecked")
    public synchronized void put(Object[] args) {
        // A null value is stored as is, so get cannot tell it apart from an absent name.
        map.put((String) args[0], (V) args[1]);
    }

    /** args: name, key. */
    public synchronized V get(Object[] args) {
        return map.get((String) args[0]);
    }

    /** args: name, key. */
    public synchronized void remove(Object[] args) {
        map.remove((String) args[0]);
    }

    /** args: key, map; replaces all values. */
    @SuppressWarnings("unchecked")
    public synchronized void replaceAllLegacy(Object[] args) {
        map.clear();
        // If the map is null, putAll throws after the clear, so the old values are already gone.
        // The entries are copied, so later changes to the argument map do not show here.
        map.putAll((Map<String, V>) args[1]);
    }

    public synchronized Map<String, V> getMap(Object[] args) {
        // Returns a copy; changing it does not affect this cache.
        return new HashMap<>(map);
    }
}
