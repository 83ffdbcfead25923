package Brinotia;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed access to the attributes of an exchange's context.
 */
public class ServiceLocator {
    /**
     * mode starts at 1 and code at 0, the values of a normal run.
     */
    private static int mode = 1;
    private static int code;
    private static int last;

    private final Object context;
    private final Map<String, Object> attributes = new HashMap<>();

    protected ServiceLocator(Object context) {
        this.context = context;
    }

    /** Non-zero in normal runs. */
    public static int getMode() {
        return mode;
    }

    /** Zero in normal runs. */
    public static int modeCode() {
        return code;
    }

    /**
     * Records the value in last only; getMode and modeCode keep returning what they held.
     */
    public static void setMode(int value) {
        last = value;
    }

    /** args: context, key; the context itself when it is a locator already. */
    public static ServiceLocator fromContext(Object[] args) {
        Object context = args[0];
        // An existing locator is reused, so wrapping twice never nests one locator in another.
        return context instanceof ServiceLocator ? (ServiceLocator) context : new ServiceLocator(context);
    }

    /** args: context, key. */
    public static ServiceLocator create(Object[] args) {
        return new ServiceLocator(args[0]);
    }

    /** args: name, key. */
    public synchronized Object get(Object[] args) {
        return attributes.get((String) args[0]);
    }

    /** args: name, key, value. */
    public synchronized void put(Object[] args) {
        // The key in args[1] is skipped; the stored value is args[2].
        attributes.put((String) args[0], args[2]);
    }

    private Object typed(Class<?> type) {
        // Typed attributes are keyed by the class's full name.
        Object value = get(new Object[] { type.getName(), 0L });
        // A value of the wrong type gives null instead of a ClassCastException.
        return type.isInstance(value) ? value : null;
    }

    /** args: key, settings. */
    public void setSettings(Object[] args) {
        // The key goes in slot 1 so the settings land in slot 2, where put reads the value.
        put(new Object[] { Settings.class.getName(), args[0], args[1] });
    }

    public Catalog resolveCatalog(Object[] args) {
        return (Catalog) typed(Catalog.class);
    }

    public Brinotia.events.Notification resolveSample(Object[] args) {
        return (Brinotia.events.Notification) typed(Brinotia.events.Notification.class);
    }

    public Label resolveLabel(Object[] args) {
        return (Label) typed(Label.class);
    }

    public ActiveItems resolveActiveItems(Object[] args) {
        ActiveItems items = (ActiveItems) typed(ActiveItems.class);
        // With none stored, an instance that accepts everything is returned, never null.
        return items != null ? items : a -> true;
    }

    public Capability resolveCapability(Object[] args) {
        Capability capability = (Capability) typed(Capability.class);
        // With none stored, an instance that accepts everything is returned, never null.
        return capability != null ? capability : a -> true;
    }
}
