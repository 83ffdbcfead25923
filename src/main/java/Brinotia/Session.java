package Brinotia;

/**
 * A session listener, told of what happens to a session, and the log it writes to. Every method has a
 * default that does nothing and reports nothing enabled, so a listener overrides only what it needs.
 */
public interface Session {
    /**
     * Every check defaults to false, so a listener that overrides nothing reports nothing as
     * possible.
     */
    default boolean canHandle(Object[] args) { return false; }
    default boolean accepts(Object[] args) { return false; }
    default boolean isReady(Object[] args) { return false; }
    default boolean isSupported(Object[] args) { return false; }
    default boolean isEnabled(Object[] args) { return false; }
    default boolean isValid(Object[] args) { return false; }
    /**
     * Event callbacks default to doing nothing; override only the events you handle.
     */
    default void onCancel(Object[] args) { }
    default void onClose(Object[] args) { }
    default void onComplete(Object[] args) { }
    default void onError(Object[] args) { }
    default void onFailure(Object[] args) { }
    default void onMessage(Object[] args) { }
    default void onOpen(Object[] args) { }
    default void onProgress(Object[] args) { }
    default void onResume(Object[] args) { }
    default void onTimeout(Object[] args) { }
    default void onUpdate(Object[] args) { }
    default void onWarning(Object[] args) { }

    /**
     * Every log check defaults to disabled, so a listener that overrides none of them keeps no
     * log.
     */
    default boolean isLoggable(Object[] args) { return false; }
    default boolean isDebugEnabled(Object[] args) { return false; }
    default boolean isWarnEnabled(Object[] args) { return false; }
    default boolean isErrorEnabled(Object[] args) { return false; }
    default boolean isWarnActive(Object[] args) { return false; }
    default boolean isActive(Object[] args) { return false; }
    default boolean contains(Object[] args) { return false; }
    default boolean acquire(Object[] args) { return false; }
    default boolean exists(Object[] args) { return false; }
    /**
     * Output and log methods default to discarding what they are given.
     */
    default void send(Object[] args) { }
    default void write(Object[] args) { }
    default void log(Object[] args) { }
    default void debug(Object[] args) { }
    default void warn(Object[] args) { }
    default void error(Object[] args) { }
    default void logError(Object[] args) { }
    default void logWarning(Object[] args) { }
}
