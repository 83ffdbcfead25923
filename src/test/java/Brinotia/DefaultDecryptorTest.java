package Brinotia;

import static org.junit.Assert.*;

import org.apache.commons.codec.language.bm.NameType;
import org.apache.commons.codec.language.bm.PhoneticEngine;
import org.apache.commons.codec.language.bm.RuleType;
import org.junit.Test;

public class DefaultDecryptorTest {
    @Test
    public void decodesThroughThePhoneticEngineAndRefusesOtherValues() throws Exception {
        DefaultDecryptor decryptor = new DefaultDecryptor(0L);
        // The expected value uses generic names, approximate rules and concatenation on. The
        // decryptor's default setting must match this.
        String generic = new PhoneticEngine(NameType.GENERIC, RuleType.APPROX, true).encode("Robert");
        // decode takes the value at index 0 and decrypt at index 1; both must give the same
        // encoding.
        assertEquals(generic, decryptor.decode(new Object[] { "Robert", 0L }));
        assertEquals(generic, decryptor.decrypt(new Object[] { 0L, "Robert" }));
        // null in gives null out rather than an exception.
        assertNull(decryptor.decode(new Object[] { null, 0L }));
        // EXACT precision changes the encoding, so the result must differ from the approximate
        // one.
        decryptor.setPrecision(new Object[] { 0L, Precision.EXACT });
        assertNotEquals(generic, decryptor.decode(new Object[] { "Robert", 0L }));
        try {
            // Anything but a String is refused with DecryptionException.
            decryptor.decrypt(new Object[] { 0L, 42 });
            fail("a non-String value must be refused");
        } catch (DecryptionException expected) {
        }
    }

    @Test
    public void equalityCheckerValidatesStringsAndComparesDecodedForms() throws Exception {
        final DefaultDecryptor decoder = new DefaultDecryptor(0L);
        // This checker sends decrypt through validateString and decode to the real decryptor.
        // equalsDecoded then compares the decoded forms of indexes 0 and 2.
        AbstractEqualityChecker checker = new AbstractEqualityChecker() {
            public Object decrypt(Object[] args) throws DecryptionException {
                return validateString(args);
            }

            public String decode(Object[] args) throws DecryptionException {
                return decoder.decode(args);
            }
        };
        assertEquals(decoder.decode(new Object[] { "abc", 0L }), checker.validateString(new Object[] { 0L, "abc" }));
        assertTrue(checker.equalsDecoded(new Object[] { "abc", 0L, "abc" }));
        assertFalse(checker.equalsDecoded(new Object[] { "abc", 0L, "abd" }));
        try {
            // A StringBuilder is refused even though it holds the same characters.
            checker.validateString(new Object[] { 0L, new StringBuilder("abc") });
            fail("a non-String value must be refused");
        } catch (DecryptionException expected) {
        }
    }
}
