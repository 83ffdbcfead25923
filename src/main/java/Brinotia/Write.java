package Brinotia;

/**
 * Formats a name/value pair into a block.
 */
public class Write {
    /**
     * Holds no state, so one shared instance serves all callers.
     */
    public static final Write INSTANCE = new Write();

    /** Arguments: block, key, pair, quote. Appends name=value, the value in quotes if asked. */
    public void write(Object[] args) {
        ByteBlock block = (ByteBlock) args[0];
        long key = (Long) args[1];
        Attribute pair = (Attribute) args[2];
        boolean quote = (Boolean) args[3];
        block.append(new Object[]{key, pair.getName(new Object[0])});
        String value = pair.getValue(new Object[0]);
        // A null value writes only the name. With quote set, a value v is written as "v".
        if (value != null) {
            block.append(new Object[]{key, "="});
            block.append(new Object[]{key, quote ? "\"" + value + "\"" : value});
        }
    }
}
