package Brinotia;

/** A log channel: writes messages and looks up its settings. */
public interface Channel {
    /** Logs args[0] (message) with args[1] (Throwable or null). */
    void log(Object[] args);

    /** Logs args[0] (message) as an error with args[1] (Throwable or null). */
    void logError(Object[] args);

    /**
     * Lets callers skip building a message that would not be logged.
     */
    boolean isLoggable(Object[] args);

    /** Looks up the setting named args[1]; null when unset. */
    Object lookup(Object[] args);
}
