package Brinotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FactoryActionTest {
    @Test
    public void createsTheLibraryChannelThroughContextFactory() {
        Object created = new FactoryAction().run();
        // run hands back a ContextFactory whose getName reports its own class name.
        assertEquals(ContextFactory.class.getName(), ((ContextFactory) created).getName());
    }
}
