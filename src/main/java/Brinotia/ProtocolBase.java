package Brinotia;

/**
 * Base of the classes that send values over a channel.
 */
public abstract class ProtocolBase {
    protected final Channel2 channel;

    /**
     * The key is not kept; subclasses reach the channel through the field.
     */
    protected ProtocolBase(long key, Channel2 channel) {
        this.channel = channel;
    }
}
