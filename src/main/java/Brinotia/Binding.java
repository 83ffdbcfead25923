package Brinotia;

import java.io.IOException;

/** A target that is updated from a {@link CharSource}. */
public interface Binding {
    /**
     * Refreshes the target from a CharSource; this may fail with an IOException.
     */
    void update(Object[] args) throws IOException;
}
