package Brinotia;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RecordWriterTest {
    @Test
    public void writesTheRecordFieldThroughTheResolverAndUpdatesTheBinding() throws Exception {
        final FieldInfo field = (FieldInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { FieldInfo.class }, (p, m, a) -> null);
        Object record = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { RecordAccessor.class, Key.class },
                (p, m, a) -> m.getName().equals("getField") ? field : null);
        final List<Object> seen = new ArrayList<>();
        Resolver resolver = (Resolver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { Resolver.class }, (p, m, a) -> {
                    Object[] args = (Object[]) a[0];
                    ((CharSource) args[0]).writeString(new Object[] { 0L, "resolved" });
                    seen.add(args[1]);
                    return null;
                });
        Binding binding = args -> seen.add(args[1].toString());

        new RecordWriter(0L, binding, resolver).writeItem(new Object[] { 0L, record });
        assertEquals(List.of(field, "resolved"), seen);
    }
}
