package Brinotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TruncatingBuilderTest {
    @Test
    public void keepsAtMostSixCharactersAndSkipsARepeatedTail() {
        TruncatingBuilder b = new TruncatingBuilder();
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
    public void padsWithZerosToSix() {
        TruncatingBuilder b = new TruncatingBuilder();
        b.append(new Object[]{"12", false, 0L});
        b.padBuffer(new Object[]{0L});
        assertEquals("120000", b.toString());
    }
}
