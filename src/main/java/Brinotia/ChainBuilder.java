package Brinotia;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Collects handlers by name into a Chain. */
public class ChainBuilder {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public static ChainBuilder create(Object[] args) {
        return new ChainBuilder();
    }

    /** Arguments: name, key, handler. */
    public ChainBuilder with(Object[] args) {
        // args[1], the key, is not kept; a name repeated in any case replaces the earlier handler.
        items.put(((String) args[0]).toLowerCase(Locale.ROOT), args[2]);
        return this;
    }

    public Chain build(Object[] args) {
        // The Chain copies the map, so later calls to with don't change it.
        return new Chain(items);
    }
}
