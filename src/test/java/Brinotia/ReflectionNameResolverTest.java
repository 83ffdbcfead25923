package Brinotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReflectionNameResolverTest {
    @Test
    public void namesPassThroughWithoutMappingTables() {
        assertEquals("[Ljava/lang/String;", ReflectionNameResolver.mapTypeDescriptor("[Ljava/lang/String;"));
        assertEquals("run", ReflectionNameResolver.mapMethodName("run", Runnable.class, new Class[0]));
    }
}
