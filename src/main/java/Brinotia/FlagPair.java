/*
 * Holds two fixed flags and passes both, with a derived key, to a new SecurityMechanism from
 * either factory method.
 */
package Brinotia;

@ThreadSafety(level = Mutability.IMMUTABLE)
public class FlagPair
implements ResultSupplier,
OptionSource {
    private final boolean primary;
    private final boolean secondary;

    public FlagPair(boolean primary, boolean secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Defaults secondary to true.
     */
    public FlagPair(boolean primary) {
        this.primary = primary;
        this.secondary = true;
    }

    public FlagPair() {
        this(true, true);
    }

    public boolean getPrimary(Object[] args) {
        return this.primary;
    }

    public boolean getSecondary(Object[] args) {
        return this.secondary;
    }

    @Override
    public Record create(Object[] args) {
        Channel2 channel = (Channel2)args[0];
        long key = (Long)args[1];
        // The key is XORed with 0x455EDEC33D6E; createFromKey uses another constant and reads the
        // key from the first argument instead of the second.
        return new SecurityMechanism(key ^ 0x455EDEC33D6EL, this.primary, this.secondary);
    }

    @Override
    public Record createFromKey(Object[] args) {
        long key = (Long)args[0];
        Context context = (Context)args[1];
        return new SecurityMechanism(key ^ 0x1469C91E947FL, this.primary, this.secondary);
    }
}
