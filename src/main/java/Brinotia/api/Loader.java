package Brinotia.api;

import java.util.Map;
import java.util.Queue;

import Brinotia.LookupException;

public interface Loader {
    boolean shouldProcess(Object[] args);

    Map lookupEntries(Object[] args) throws LookupException;

    /**
     * Same name as Delegate's, but returns a Queue and throws LookupException.
     */
    Queue collectPending(Object[] args) throws LookupException;

    void resolveAndApply(Object[] args);

    void applyUpdate(Object[] args);
}
