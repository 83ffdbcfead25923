package Brinotia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class StateChainSetTest {
    // A plain name set: SetConstant's own intersection reaches KeyRegistry, which cannot load.
    static final class Names extends Guard {
        final Set<String> names;

        Names(Set<String> names) {
            this.names = names;
        }

        public boolean contains(Object[] a) { return names.contains(a[0]); }
        public String first(Object[] a) { return names.iterator().next(); }
        public boolean isEmpty(Object[] a) { return names.isEmpty(); }
        public boolean matchesSize(Object[] a) { return names.size() == 1; }
        public Guard union(Object[] a) { return this; }

        public Guard intersect(Object[] a) {
            Set<String> both = new HashSet<>(names);
            both.retainAll(((Names) a[1]).names);
            return new Names(both);
        }

        public String toString() { return names.toString(); }
    }

    static Guard guard(String... names) {
        return new Names(new HashSet<>(Arrays.asList(names)));
    }

    @Test
    public void joinsBuildersWhoseOwnersShareNames() {
        StateChainSet set = StateChainSet.create(new Object[]{guard("a", "b")});
        set.appendToAll(new Object[]{0L, "x"});
        TextBuilder keep = new TextBuilder("1", guard("b", "c"));
        TextBuilder drop = new TextBuilder("2", guard("c"));
        ExecutionContext candidates = args -> Arrays.asList(keep, drop);
        set.combineWith(new Object[]{candidates, 0L, 5});
        set.appendToAll(new Object[]{0L, "!"});
        assertEquals("x1!", set.join(new Object[]{0L}));
        TextBuilder only = (TextBuilder) set.getStates(new Object[0]).iterator().next();
        assertEquals(guard("b").toString(), only.getOwner(new Object[0]).toString());
    }

    @Test
    public void combineKeepsAtMostKStatesAndJoinSeparatesThem() {
        StateChainSet set = StateChainSet.create(new Object[]{guard("a")});
        ExecutionContext candidates = args -> Arrays.asList(
                new TextBuilder("1", guard("a")), new TextBuilder("2", guard("a")), new TextBuilder("3", guard("a")));
        set.combineWith(new Object[]{candidates, 0L, 2});
        assertEquals("1|2", set.join(new Object[]{0L}));
    }
}
