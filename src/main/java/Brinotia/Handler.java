package Brinotia;

/** Handles an exception (args: Exception). */
public interface Handler {
    default void handle(Object[] args) {
    }

    /** args: file entry, key, invoker. Called before the entry is handled. */
    default void onStart(Object[] args) throws HandlerException {
    }

    /** args: key, target, name. Called when the entry is done. */
    default void finish(Object[] args) throws HandlerException {
    }

    /** args: file entry, invoker, key. Whether this handler takes the entry. */
    default boolean isEnabled(Object[] args) {
        return true;
    }

    /** args: key. */
    default String getName(Object[] args) {
        return getClass().getName();
    }
}
