package Brinotia;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A weak reference that remembers the key it belongs to, so a cleared reference taken from the
 * queue leads back to its key.
 */
class KeyReference extends WeakReference {
    private final Object key;

    KeyReference(Object referent, ReferenceQueue queue, Object key, AccessTag tag) {
        super(referent, queue);
        this.key = key;
    }

    Object key() {
        return key;
    }
}
