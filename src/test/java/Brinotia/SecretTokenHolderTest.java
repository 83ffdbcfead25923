package Brinotia;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SecretTokenHolderTest {

    @Test
    public void holdsATokenPerTargetUntilRemoved() throws Exception {
        SecretTokenHolder holder = SecretTokenHolder.INSTANCE;
        Config2 proxy = new Config2(0L, "proxy.local", 3128, "http", 0);
        Record token = (Record) Proxy.newProxyInstance(Record.class.getClassLoader(), new Class<?>[] {Record.class}, (p, m, a) -> null);
        holder.updateEntry(new Object[] {1L, proxy, token, null});
        assertTrue(holder.checkEntry(new Object[] {proxy, null, null, 1L}));
        assertSame(token, holder.buildMap(new Object[] {proxy, null, 1L, null}).get(proxy));
        holder.removeEntry(new Object[] {1L, proxy, null, null});
        assertFalse(holder.checkEntry(new Object[] {proxy, null, null, 1L}));
        assertEquals(407, holder.getCode(new Object[0]));
    }

    @Test
    public void takesItsCollectionFromTheSource() {
        List<String> items = Arrays.asList("basic", "digest");
        CollectionSource source = args -> items;
        assertSame(items, SecretTokenHolder.INSTANCE.fetchCollection(new Object[] {source}));
    }
}
