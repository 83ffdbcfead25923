package Brinotia.api;

import java.util.Map;

import Brinotia.LookupException;
import Brinotia.Record;
import Brinotia.ResolveException;

public interface Delegate {
    boolean shouldProcess(Object[] args);

    Map lookupEntries(Object[] args) throws LookupException;

    /**
     * Unlike Loader's method of the same name, returns a Record and throws ResolveException.
     */
    Record collectPending(Object[] args) throws ResolveException;
}
