package Brinotia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The listeners for one kind of payload. */
public class ListenerList<T> {
    /**
     * The list is copy-on-write, so callers may iterate it while other threads add or remove.
     */
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void add(Object[] args) {
        listeners.add((T) args[0]);
    }

    public boolean remove(Object[] args) {
        return listeners.remove(args[0]);
    }

    public List<T> getListeners(Object[] args) {
        return listeners;
    }
}
