package Brinotia;

/** The catalog of the later text rules: built from date patterns or from its own handlers. */
public class EntryListBuilder extends EncryptedTextRules {

    public EntryListBuilder(String[] patterns, long key, boolean strict) {
        super(patterns, key, strict);
    }

    public EntryListBuilder(long key) {
        // No patterns, and not strict.
        this(null, key, false);
    }

    public EntryListBuilder(boolean strict, char keyHigh, char keyMid, int keyLow, Handler[] handlers) {
        // The array cast succeeds only if the runtime type of handlers is an Expirable array.
        super((short) keyHigh, keyMid, strict, keyLow, (Expirable[]) (Object[]) handlers);
    }
}
