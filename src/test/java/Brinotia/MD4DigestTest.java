package Brinotia;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class MD4DigestTest {
    private static String md4(String... parts) {
        MD4Digest md = new MD4Digest();
        for (String p : parts) {
            // Each piece goes at index 1 behind a key; digest takes only the key.
            md.update(new Object[]{0L, p.getBytes(StandardCharsets.US_ASCII)});
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest(new Object[]{0L})) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void rfc1320Vectors() {
        // Empty input still yields a full 16-byte digest, 32 hex digits.
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", md4(""));
        assertEquals("bde52cb31de33e46245e05fbdbd6fb24", md4("a"));
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", md4("abc"));
        assertEquals("d9130a8164549fe818874806e1c7014b", md4("message digest"));
        assertEquals("d79e1c308aa5bbcdeea8ed63df412da9", md4("abcdefghijklmnopqrstuvwxyz"));
        assertEquals("043f8582f241db351ce627e153e7f0e4",
                md4("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536",
                md4("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    @Test
    public void inputSplitAcrossBlocksGivesSameDigest() {
        // The 80 characters are split at 60 and 70 with an empty piece between. The first piece
        // stops short of a 64-byte block, the next crosses the boundary, and the empty update must
        // change nothing.
        String whole = "12345678901234567890123456789012345678901234567890123456789012345678901234567890";
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536",
                md4(whole.substring(0, 60), "", whole.substring(60, 70), whole.substring(70)));
    }
}
