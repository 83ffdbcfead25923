package Brinotia;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SetConstantTest {

    private static Guard set(String... names) {
        return Guard.of(new Object[] {0, new HashSet<>(Arrays.asList(names)), 0, 0});
    }

    @Test
    public void holdsItsNames() {
        Guard g = set("a", "b");
        assertTrue(g instanceof SetConstant);
        assertTrue(g.contains(new Object[] {"a"}));
        assertFalse(g.contains(new Object[] {"c"}));
        assertFalse(g.isEmpty(new Object[0]));
    }

    @Test
    public void matchesSizeTellsASingleName() {
        assertTrue(set("a").matchesSize(new Object[] {1L}));
        assertFalse(set("a", "b").matchesSize(new Object[] {1L}));
        assertEquals("a", set("a").first(new Object[] {1L}));
    }
}
