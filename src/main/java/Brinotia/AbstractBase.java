package Brinotia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the cookie specifications: keeps the attribute handlers.
 */
public abstract class AbstractBase {
    /**
     * Attribute handlers keyed by attribute name; findHandler looks names up here.
     */
    private final Map handlers;
    private final List all;

    protected AbstractBase() {
        this(new HashMap(), 0L);
    }

    protected AbstractBase(long key, Handler... handlers) {
        this(new HashMap(), key);
        for (Handler handler : handlers) {
            // Only Handler2 instances go into the list; other handlers are not kept.
            if (handler instanceof Handler2) {
                this.all.add(handler);
            }
        }
    }

    protected AbstractBase(short high, HashMap map, short middle, int low) {
        this(map, 0L);
    }

    private AbstractBase(Map map, long key) {
        this.handlers = map;
        // The list is a copy of the map's values at construction, so entries put into the map
        // later are not in it.
        this.all = new ArrayList(map.values());
    }

    /** Returns the handler registered for the attribute name. */
    protected Handler2 findHandler(Object[] args) {
        // args[0] is the attribute name. An unregistered name gives null, and a value that is not
        // a Handler2 fails the cast.
        return (Handler2) this.handlers.get(args[0]);
    }

    /** Returns all handlers. */
    protected Collection all(Object[] args) {
        return this.all;
    }

    public abstract void validate(Object[] args) throws CookieParseException;

    public abstract boolean match(Object[] args);
}
