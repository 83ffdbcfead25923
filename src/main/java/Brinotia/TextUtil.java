/*
 * Static string helpers that take Object arrays holding a long, which is XORed with the class key.
 * BuildFlags.state() and the sign of the resulting key choose between branches.
 * commonPrefixOfDecoded decodes two strings with a Decryptor and hands them to commonPrefixLength.
 */
package Brinotia;

import java.util.Locale;

final class TextUtil {

    // Arguments: key, char sequence. True if it is null or holds only whitespace
    static boolean isBlank(Object[] args) {
        // The argument array is passed on unchanged.
        return CharSequenceChecks.isBlank(args);
    }

    // Keeps only the letters of the string and upper-cases the result
    static String upperCaseLetters(Object[] args) {
        long key = (Long) args[0];
        String s = (String) args[1];

        key ^= TextUtil.key;

        int flags = BuildFlags.state();
        // With zero flags, or a null or empty string, the input comes back as is.
        if (flags == 0 || s == null || s.length() == 0) return s;
        char[] chars = new char[s.length()];
        int j = 0;
        for (int i = 0; i < chars.length; i++) {
            boolean letter = Character.isLetter(s.charAt(i));
            // Example with a positive key and non-zero flags: "a1b" gives "AB".
            if (key <= 0) {
                // a non-positive key compares the letter test with the flags instead of the count
                return ((letter ? 1 : 0) == flags ? s : new String(chars, 0, j)).toUpperCase(Locale.ENGLISH);
            }
            if (letter) {
                chars[j++] = s.charAt(i);
            }
        }
        // No character was dropped, so the original string is upper-cased directly.
        if (j == chars.length) {
            return s.toUpperCase(Locale.ENGLISH);
        }
        return new String(chars, 0, j).toUpperCase(Locale.ENGLISH);
    }

    static int commonPrefixOfDecoded(Object[] args) throws DecryptionException {
        long key = (Long) args[0];
        Decryptor decryptor = (Decryptor) args[1];
        String encoded1 = (String) args[2];
        String encoded2 = (String) args[3];

        key ^= TextUtil.key;

        // Two keys are derived from one: one for decoding and one for the comparison.
        long prefixKey = key ^ 0x446E9A5D6AA5L;
        long decodeKey = key ^ 0x142B552BDEABL;

        String s1 = decryptor.decode(new Object[]{encoded1, decodeKey});
        String s2 = decryptor.decode(new Object[]{encoded2, decodeKey});

        return commonPrefixLength(new Object[] {s1, prefixKey, s2} );
    }

    // Counts the positions at which both strings hold the same character
    static int commonPrefixLength(Object[] args) {
        String s1 = (String) args[0];
        long key = (Long) args[1];
        String s2 = (String) args[2];

        key ^= TextUtil.key;

        int flags = BuildFlags.state();
        // The null check applies only when flags are non-zero.
        if (flags != 0 && (s1 == null || s2 == null)) return 0;
        int prefixLen = 0;
        int minLength = Math.min(s1.length(), s2.length());
        for (int i = 0; i < minLength; i++) {
            int c1 = s1.charAt(i);
            // c2 starts as the flags value; with a negative key each character is compared with
            // that value instead of s2.
            int c2 = flags;
            if (key >= 0) {
                // With zero flags and a non-negative key, the code of the first character of s1 is
                // returned.
                if (flags == 0) return c1;
                c2 = s2.charAt(i);
            }
            // Matches are counted at every position, not just a leading run: "abc" and "axc" give
            // 2.
            if (c1 == c2) {
                prefixLen++;
            }
        }
        return prefixLen;
    }

    private static final long key = KeyDerivation.combine(-1511385073836996537L, -6703063728247624033L, null).step(250639668312649L);

}
