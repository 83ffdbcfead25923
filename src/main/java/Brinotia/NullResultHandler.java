package Brinotia;

import java.util.Collections;
import java.util.List;

@MutabilityType(value=Mutability.IMMUTABLE)
public class NullResultHandler
extends AbstractResolver {
    @Override
    public int count(Object[] objectArray) {
        return 0;
    }

    @Override
    public List queryList(Object[] objectArray) throws CacheException {
        long l = (Long)objectArray[0];
        Item item = (Item)objectArray[1];
        Label label = (Label)objectArray[2];
        return Collections.emptyList();
    }

    @Override
    public boolean matches(Object[] objectArray) {
        Event event = (Event)objectArray[0];
        Label label = (Label)objectArray[1];
        long l = (Long)objectArray[2];
        return false;
    }

    @Override
    public List filterList(Object[] objectArray) {
        List list = (List)objectArray[0];
        long l = (Long)objectArray[1];
        return Collections.emptyList();
    }

    @Override
    public Item lookup(Object[] objectArray) {
        long l = (Long)objectArray[0];
        return null;
    }
}
