package Brinotia;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Items registered by case-insensitive name. */
public class Registry<T> {
    private static volatile ArgBuffer[] buffers;
    private final Map<String, T> items = new HashMap<>();

    public static ArgBuffer[] buffers() {
        return buffers;
    }

    public void register(String name, T item) {
        // Names are lowercased with ROOT, so lookups ignore case; registering a name again
        // replaces its item.
        items.put(name.toLowerCase(Locale.ROOT), item);
    }

    public T lookup(Object[] args) {
        String name = (String) args[1];
        // The name is the second argument, and a null name gives null.
        return name == null ? null : items.get(name.toLowerCase(Locale.ROOT));
    }
}
