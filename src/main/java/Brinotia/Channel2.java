package Brinotia;

/** Settings passed along a channel: a {@link Context2} under the names its senders use. */
public interface Channel2 extends Context2 {
    /** args: key. A copy of these settings. */
    Channel2 resolve(Object[] args);

    /** args: name, value, key. */
    default void sendLong(Object[] args) {
        // Arguments pass unchanged, so putLong receives name, value, key.
        putLong(args);
    }

    /** args: name, value, key. */
    default void sendInt(Object[] args) {
        putInt(args);
    }

    /** args: name, key, value. */
    default void sendCache(Object[] args) {
        // Context2 refuses put by default, so this and the next two work only where put is
        // overridden.
        put(args);
    }

    /** args: name, key, collection. */
    default void writeCollection(Object[] args) {
        put(args);
    }

    /** args: name, key, flag. */
    default void writeFlag(Object[] args) {
        put(args);
    }
}
