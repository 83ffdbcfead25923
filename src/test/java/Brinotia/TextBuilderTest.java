package Brinotia;

import static Brinotia.StateChainSetTest.guard;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class TextBuilderTest {
    @Test
    public void concatJoinsTextAndOwnersAndOrderSortsByText() {
        TextBuilder a = new TextBuilder("ab", guard("x", "y"));
        TextBuilder b = new TextBuilder("cd", guard("y", "z"));
        TextBuilder joined = a.concat(new Object[]{b, 0L});
        assertEquals("abcd[[y]]", joined.toString());
        assertEquals("abcd[[x, y]]", new TextBuilder(a, b).toString());
        List<TextBuilder> list = Arrays.asList(b, joined, a);
        list.sort(TextBuilder.ORDER);
        assertEquals(Arrays.asList(a, joined, b), list);
    }
}
