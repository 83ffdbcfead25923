package Brinotia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilTest {
    @Test
    public void keepsOnlyLettersUpperCased() {
        assertEquals("ABCD", TextUtil.upperCaseLetters(new Object[]{0L, "a1b-c d"}));
        assertEquals("ABC", TextUtil.upperCaseLetters(new Object[]{0L, "abc"}));
    }

    @Test
    public void commonPrefixCountsEveryMatchingPosition() {
        assertEquals(3, TextUtil.commonPrefixLength(new Object[]{"abXd", 0L, "abcd"}));
        assertEquals(3, TextUtil.commonPrefixLength(new Object[]{"abc", 0L, "abcdef"}));
        assertEquals(0, TextUtil.commonPrefixLength(new Object[]{null, 0L, "abc"}));
    }
}
