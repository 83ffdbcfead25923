package Brinotia;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import org.junit.Test;

public class TruncatingBuilderTest {
    private static TruncatingBuilder create() throws Exception {
        Constructor<TruncatingBuilder> c = TruncatingBuilder.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void keepsAtMostSixCharactersAndSkipsARepeatedTail() throws Exception {
        TruncatingBuilder b = create();
        b.append(new Object[]{"ab", false, 0L});
        b.append(new Object[]{"ab", false, 0L});
        assertEquals("ab", b.toString());
        b.append(new Object[]{"ab", true, 0L});
        b.append(new Object[]{"cdefg", false, 0L});
        assertEquals("ababcd", b.toString());
        b.append(new Object[]{"h", false, 0L});
        assertEquals("ababcd", b.toString());
        assertEquals(b, b.copy(new Object[0]));
    }

    @Test
    public void padsWithZerosToSix() throws Exception {
        TruncatingBuilder b = create();
        b.append(new Object[]{"12", false, 0L});
        b.padBuffer(new Object[]{0L});
        assertEquals("120000", b.toString());
    }
}
