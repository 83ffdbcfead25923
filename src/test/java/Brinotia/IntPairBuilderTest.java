package Brinotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntPairBuilderTest {
    @Test
    public void buildsPairOfStartAndEnd() {
        IntPair pair = new IntPairBuilder().setStart(new Object[] { 3 }).setEnd(new Object[] { 7 }).build(new Object[0]);
        assertEquals(new IntPair(3, 7), pair);
    }

    @Test
    public void unsetBoundsStayMinusOne() {
        assertEquals(new IntPair(-1, -1), new IntPairBuilder().build(new Object[0]));
    }
}
