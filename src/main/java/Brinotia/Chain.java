package Brinotia;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Handlers by name. */
public class Chain {
    private final Map<String, Object> items;

    Chain(Map<String, Object> items) {
        this.items = new LinkedHashMap<>(items);
    }

    public Object lookup(Object[] args) {
        // Lower-cases with the root locale, as ChainBuilder stores names, so lookup ignores case.
        return items.get(((String) args[0]).toLowerCase(Locale.ROOT));
    }
}
