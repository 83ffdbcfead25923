package Brinotia;

import java.util.Locale;
import java.util.Set;

/**
 * A context of named values. The typed getters and setters are what every context
 * holds; the other members are served by the contexts that have them, and the others
 * refuse them.
 */
public interface Context2 {
    /**
     * Only these typed members are abstract; every context must implement them.
     */
    long getLong(Object[] args);

    /**
     * Channel2.sendLong forwards here with its arguments unchanged.
     */
    Context2 putLong(Object[] args);

    int getInt(Object[] args);

    Context2 putInt(Object[] args);

    double getDouble(Object[] args);

    Context2 putDouble(Object[] args);

    boolean getBoolean(Object[] args);

    Context2 putBoolean(Object[] args);

    boolean getBooleanOrFalse(Object[] args);

    boolean getNegatedBoolean(Object[] args);

    /**
     * Raw Set: element types are not checked at compile time.
     */
    Set keys(Object[] args);

    /**
     * A fresh exception per call, so each carries the stack of its own refused call.
     */
    private static UnsupportedOperationException refused() {
        return new UnsupportedOperationException();
    }

    /**
     * The rest refuse by default, so a missing override shows only at run time.
     */
    default Object all(Object[] args) { throw refused(); }
    default Context2 bind(Object[] args) { throw refused(); }
    default boolean check(Object[] args) { throw refused(); }
    default boolean contains(Object[] args) { throw refused(); }
    default Context2 derive(Object[] args) { throw refused(); }
    default Object fetch(Object[] args) { throw refused(); }
    default Object fetchValue(Object[] args) { throw refused(); }
    /**
     * Unlike Context.find, which forwards to lookup, this refuses unless overridden.
     */
    default Object find(Object[] args) { throw refused(); }
    default Object getParameter(Object[] args) { throw refused(); }
    default boolean getBooleanParameter(Object[] args) { throw refused(); }
    default int getIntParameter(Object[] args) { throw refused(); }
    default long getLongParameter(Object[] args) { throw refused(); }
    default Object getProperty(Object[] args) { throw refused(); }
    default void setProperty(Object[] args) { throw refused(); }
    /**
     * The type is inferred at the call; a mismatch throws ClassCastException where the result is
     * used.
     */
    default <T> T getSource(Object[] args) { throw refused(); }
    default void setSource(Object[] args) { throw refused(); }
    default Object getValue(Object[] args) { throw refused(); }
    default void setValue(Object[] args) { throw refused(); }
    default void setBoolean(Object[] args) { throw refused(); }
    default void setInt(Object[] args) { throw refused(); }
    default void setLong(Object[] args) { throw refused(); }
    default void setString(Object[] args) { throw refused(); }
    default void setFlag(Object[] args) { throw refused(); }
    default boolean test(Object[] args) { throw refused(); }
    default Object read(Object[] args) { throw refused(); }
    default void write(Object[] args) { throw refused(); }
    default int readInt(Object[] args) { throw refused(); }
    default long readLong(Object[] args) { throw refused(); }
    default void storeInt(Object[] args) { throw refused(); }
    default void storeLong(Object[] args) { throw refused(); }
    default void storeValue(Object[] args) { throw refused(); }
    /**
     * Channel2's sendCache, writeCollection and writeFlag forward here, so they refuse unless put
     * is overridden.
     */
    default Context2 put(Object[] args) { throw refused(); }
    default Object get(Object[] args) { throw refused(); }
    /**
     * Gives a boolean, unlike Container.remove, which gives an Object.
     */
    default boolean remove(Object[] args) { throw refused(); }
    default Context2 copy(Object[] args) { throw refused(); }
    default void install(Object[] args) { throw refused(); }
    default void register(Object[] args) { throw refused(); }
    default int requireNonEmptyChars(Object[] args) { throw refused(); }
    default SampleIterator newSampleIterator(Object[] args) { throw refused(); }
    default void setItems(Object[] args) { throw refused(); }
    default void storeItem(Object[] args) { throw refused(); }
    default boolean matches(Object[] args) { throw refused(); }
    default void setName(Object[] args) { throw refused(); }
    default void dropNamed(Object[] args) { throw refused(); }
    default void setChannel(Object[] args) { throw refused(); }
    /**
     * Channel2 extends Context2, so the channel answers the same typed getters.
     */
    default Channel2 getChannel(Object[] args) { throw refused(); }
    default void registerVersion(Object[] args) { throw refused(); }
    default Version getVersion(Object[] args) { throw refused(); }
    default <T> T getByteSource(Object[] args) { throw refused(); }
    default Locale getLocale(Object[] args) { throw refused(); }
    default Fragment getFragment(Object[] args) { throw refused(); }
    default void setLocale(Object[] args) { throw refused(); }
    default void setByteSource(Object[] args) { throw refused(); }
    default void submitItem(Object[] args) { throw refused(); }
    default void recordVersion(Object[] args) { throw refused(); }
    default void mapNames(Object[] args) { throw refused(); }
    default void linkNames(Object[] args) { throw refused(); }
    default void dropItem(Object[] args) { throw refused(); }
    default Item getItem(Object[] args) { throw refused(); }
    default Item findItem(Object[] args) { throw refused(); }
    default <T> T getIterator(Object[] args) { throw refused(); }
    default <T> T getIteratorFor(Object[] args) { throw refused(); }
    default Item[] findItems(Object[] args) { throw refused(); }
    default Item[] getItems(Object[] args) { throw refused(); }
    default void putFragment(Object[] args) { throw refused(); }
}
