package Brinotia;

/** Names of the connection settings {@link StringTable3} reads and writes. */
public interface Dispatchable2 {
}
