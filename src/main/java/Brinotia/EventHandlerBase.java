package Brinotia;

/** Base of the event handlers. */
abstract class EventHandlerBase {
    public abstract void onEvent(Object[] args) throws CacheException;
}
