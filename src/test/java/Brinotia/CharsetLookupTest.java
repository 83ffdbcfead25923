package Brinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CharsetLookupTest {
    @Test
    public void forNameOrNullGivesNullForUnknownName() {
        // The name is read from index 1. An unknown name gives null rather than an exception.
        assertEquals(StandardCharsets.UTF_8, CharsetLookup.forNameOrNull(new Object[] { 0L, "UTF-8" }));
        assertNull(CharsetLookup.forNameOrNull(new Object[] { 0L, "x-no-such-charset" }));
    }

    @Test(expected = UnsupportedEncodingException.class)
    public void forNameStrictRejectsUnknownName() throws Exception {
        // forNameStrict takes the name at index 0, the opposite slot from forNameOrNull, and
        // throws for an unknown name.
        CharsetLookup.forNameStrict(new Object[] { "x-no-such-charset", 0L });
    }

    @Test
    public void forNameStrictFindsKnownName() throws Exception {
        assertEquals(StandardCharsets.ISO_8859_1, CharsetLookup.forNameStrict(new Object[] { "ISO-8859-1", 0L }));
    }
}
