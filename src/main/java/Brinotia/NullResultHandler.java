/*
 * An immutable resolver that answers every query with nothing: a zero count, empty lists, no match
 * and a null item. Arguments are still cast, so a wrong element type throws ClassCastException,
 * and a null Long key fails on unboxing.
 */
package Brinotia;

import java.util.Collections;
import java.util.List;

@MutabilityType(value=Mutability.IMMUTABLE)
public class NullResultHandler
extends AbstractResolver {
    @Override
    public int count(Object[] args) {
        return 0;
    }

    @Override
    public List queryList(Object[] args) throws CacheException {
        long key = (Long)args[0];
        Item item = (Item)args[1];
        Label label = (Label)args[2];
        return Collections.emptyList();
    }

    @Override
    public boolean matches(Object[] args) {
        Event event = (Event)args[0];
        Label label = (Label)args[1];
        long key = (Long)args[2];
        return false;
    }

    @Override
    public List filterList(Object[] args) {
        List list = (List)args[0];
        long key = (Long)args[1];
        return Collections.emptyList();
    }

    @Override
    public Item lookup(Object[] args) {
        long key = (Long)args[0];
        return null;
    }
}
