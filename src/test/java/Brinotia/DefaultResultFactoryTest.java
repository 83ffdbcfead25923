package Brinotia;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class DefaultResultFactoryTest {
    @Test
    public void defaultCatalogIsANullResultHandlerThatHoldsNothing() throws Exception {
        DefaultResultFactory factory = new DefaultResultFactory();
        // Both create methods hand back a NullResultHandler, with or without a context.
        Catalog catalog = factory.createDefault(new Object[] { 0L, null });
        assertTrue(catalog instanceof NullResultHandler);
        assertTrue(factory.createDefaultWithKey(new Object[] { 0L, new DefaultContext() }) instanceof NullResultHandler);

        NullResultHandler handler = (NullResultHandler) catalog;
        // Every query answers empty: size 0, empty select, and empty filterList even for non-empty
        // input. matches gives false and lookup gives null.
        assertEquals(0, catalog.size(new Object[0]));
        assertTrue(catalog.select(new Object[] { 0L, null, null }).isEmpty());
        assertFalse(handler.matches(new Object[] { null, null, 0L }));
        assertTrue(handler.filterList(new Object[] { List.of("a"), 0L }).isEmpty());
        assertNull(handler.lookup(new Object[] { 0L }));
    }
}
