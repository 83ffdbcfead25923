package Brinotia.events;

import java.util.List;

public interface Notification {
    void updateEntry(Object[] args);

    List snapshot(Object[] args);

    boolean removeMatching(Object[] args);

    void clear(Object[] args);

    /** args: key, event; same as updateEntry. */
    default void publish(Object[] args) {
        // Only delegates, so overriding updateEntry also changes publish.
        updateEntry(args);
    }
}
