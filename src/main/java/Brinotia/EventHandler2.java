/*
 * Keeps its Owner and, per event, casts the three arguments to subject, Long and payload, throwing
 * ClassCastException on mismatch.
 */
package Brinotia;

class EventHandler2 extends EventHandlerBase
{
    final Owner owner;

    EventHandler2(final Owner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onEvent(Object[] args) throws CacheException {
        EventSubject subject = (EventSubject) args[0];
        ((Long) args[1]).longValue();
        EventPayload payload = (EventPayload) args[2];
    }
}
