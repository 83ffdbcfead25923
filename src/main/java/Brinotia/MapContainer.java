package Brinotia;

import java.util.concurrent.ConcurrentHashMap;

/** A {@link Container} that holds its attributes in a map. */
public class MapContainer implements Container {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    /** Arguments: name, key. */
    @Override
    public Object get(Object[] args) {
        // Only the name keys the map; the key argument is ignored.
        return values.get((String) args[0]);
    }

    /** Arguments: name, key, value; a null value removes the name. */
    @Override
    public void put(Object[] args) {
        // ConcurrentHashMap rejects null values, so a null value removes the name instead of being
        // stored.
        if (args[2] == null) {
            values.remove((String) args[0]);
        } else {
            values.put((String) args[0], args[2]);
        }
    }

    /** Arguments: key, name. */
    @Override
    public Object remove(Object[] args) {
        // Here the name is the second argument, unlike get and put.
        return values.remove((String) args[1]);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
