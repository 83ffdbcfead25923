package Brinotia;

public interface Resolvable {
    /**
     * Settings and channel come from separate calls, each with its own arguments.
     */
    Settings getSettings(Object[] args);

    Channel getChannel(Object[] args);
}
