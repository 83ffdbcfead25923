package Brinotia;

class EventHandler2 extends EventHandlerBase
{
    final Owner owner;

    EventHandler2(final Owner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onEvent(Object[] a) throws CacheException {
        EventSubject subject = (EventSubject) a[0];
        ((Long) a[1]).longValue();
        EventPayload payload = (EventPayload) a[2];
    }
}
