package Brinotia;

import java.io.IOException;

/** Releases a held resource (args: key). */
public interface ReleaseTrigger {
    /**
     * Releasing may fail with an IOException.
     */
    void release(Object[] args) throws IOException;
}
