package Brinotia;

/**
 * The channel is the second argument, after the key.
 */
public interface Registry2 {
    /** args: key, channel. */
    MessageHandler getEntry(Object[] args);
}
